/*
 * Drives a frame-numbered Renderer from GLSurfaceView's callbacks. When the surface is created it
 * compiles and links the two shader sources, leaves that program in use and initializes the
 * renderer. Each drawn frame then passes the next frame number, and the frame after the last one
 * releases the renderer and runs onOver once.
 */
package com.ixralix.peacockgallery.engine;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs a Renderer for a fixed number of frames, numbered 0, 1, 2 and on, then releases it and
 * calls the onOver runnable, on the GL thread.
 */
public class Slideshow implements GLSurfaceView.Renderer {
    private final long frames;
    private final Renderer renderer;
    private final String vertexShader;
    private final String fragmentShader;
    /**
     * Counts drawn frames; it is never reset, so a new surface resumes from the current number.
     */
    private long frame = 0;
    private Runnable onOver;

    public Slideshow(long frames, Renderer renderer, String vertexShader, String fragmentShader) {
        this.frames = frames;
        this.renderer = renderer;
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public void setOnOver(Runnable onOver) {
        this.onOver = onOver;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        // Left in use for the renderer's draws, which can look up the current program, as
        // QuadDrawer does.
        GLES20.glUseProgram(program);
        renderer.initialize();
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Once the count is reached, later GL callbacks draw nothing.
        if (frame >= frames) return;
        renderer.drawFrame(frame);
        frame++;
        // With frames = 3, frames 0, 1 and 2 are drawn, and after frame 2 the count becomes 3,
        // triggering release and onOver.
        if (frame == frames) {
            renderer.release();
            onOver.run();
        }
    }
}
