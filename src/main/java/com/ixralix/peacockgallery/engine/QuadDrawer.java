package com.ixralix.peacockgallery.engine;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a 2x2 square with the program in use, which must have attributes aPosition and aTexCoord,
 * a mat4 uMatrix and the samplers uPhoto (unit 0) and uFrame (unit 1).
 */
public final class QuadDrawer {
    // x, y, z, u, v per corner. The square sits at z=2, so that it and the background (its view
    // moved 1 toward the eye at z=-3) both lie in the 3..7 depth range. Seen from z=-3 the
    // +x side is on the left, hence u runs from +x to -x.
    private static final float[] CORNERS = {
        -1.0f, -1.0f, 2.0f, 1.0f, 1.0f,
         1.0f, -1.0f, 2.0f, 0.0f, 1.0f,
        -1.0f,  1.0f, 2.0f, 1.0f, 0.0f,
         1.0f,  1.0f, 2.0f, 0.0f, 0.0f,
    };
    private final FloatBuffer vertices;

    public QuadDrawer() {
        vertices = ByteBuffer.allocateDirect(CORNERS.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertices.put(CORNERS);
    }

    public void draw(float[] matrix, int textureId, int frameTextureId) {
        int[] program = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, program, 0);
        int position = GLES20.glGetAttribLocation(program[0], "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program[0], "aTexCoord");
        vertices.position(0);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 20, vertices);
        GLES20.glEnableVertexAttribArray(position);
        vertices.position(3);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 20, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program[0], "uMatrix"), 1, false,
                matrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program[0], "uPhoto"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTextureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program[0], "uFrame"), 1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
