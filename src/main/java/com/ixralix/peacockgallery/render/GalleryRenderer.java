/*
 * Draws a photo slideshow with OpenGL ES. initialize loads the background, frame and first two
 * photo textures and builds the matrices, and drawFrame draws nothing until that has succeeded.
 * Each drawFrame call clears the screen and draws the background quad and then the photo quad.
 * When time reaches nextSwitchTime, it starts a randomly chosen rotation animation; when that
 * animation ends, it swaps in the preloaded next photo and loads the one after. release frees
 * every texture still held.
 */
package com.ixralix.peacockgallery.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ixralix.peacockgallery.R;
import com.ixralix.peacockgallery.engine.MatrixSet;
import com.ixralix.peacockgallery.engine.QuadDrawer;
import com.ixralix.peacockgallery.engine.Renderer;
import com.ixralix.peacockgallery.engine.Texture;
import com.ixralix.peacockgallery.render.animation.Animation;
import com.ixralix.peacockgallery.render.animation.RotationDiagonalDown;
import com.ixralix.peacockgallery.render.animation.RotationDiagonalUp;
import com.ixralix.peacockgallery.render.animation.RotationDown;
import com.ixralix.peacockgallery.render.animation.RotationLeft;
import com.ixralix.peacockgallery.render.animation.RotationRight;
import com.ixralix.peacockgallery.render.animation.RotationUp;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

public final class GalleryRenderer implements Renderer {
    
    QuadDrawer photoDrawer;
    private Texture currentPhoto;
    
    QuadDrawer backgroundDrawer;
    private Texture backgroundTexture;
    
    private Texture frameTexture;
    
    private MatrixSet backgroundMatrices;
    
    private MatrixSet sceneMatrices;

    LinkedList<String> photoPaths;  // photos to display
    /**
     * Index in photoPaths of the texture held in nextPhoto. It starts at 1 because initialize
     * loads entry 0 as currentPhoto and entry 1 as nextPhoto.
     */
    private int photoIndex = 1;     // index of the photo loaded as the next one
    
    private Texture nextPhoto = null;

    /**
     * Set to false at the start of initialize and back to true only when initialize completes.
     */
    private boolean ready = true;
    
    int switchInterval;             // photos switch interval, in frames
    int transitionDuration;         // transition effect duration, in frames
    /**
     * Frame value at which the next transition starts: first switchInterval (60), then time +
     * switchInterval each time a transition finishes.
     */
    long nextSwitchTime;
    
    /**
     * One instance per rotation kind is reused, and its matrices, interval, startTime and forward
     * are overwritten each time it is picked.
     */
    ArrayList<Animation> animations = new ArrayList<>();
    Random random = new Random();
    private Animation currentAnimation = null;
    private Context context;

    private int viewWidth;
    private int viewHeight;
    int backgroundResId;
    int frameResId;

    public GalleryRenderer(Context context, LinkedList<String> photoPaths) {
        // Fixed settings: 60 frames between switches, 22 frames for each half of a transition, and
        // a 1280x720 viewport.
        random.setSeed(System.currentTimeMillis());
        
        this.context = context;
        this.photoPaths = photoPaths;
        this.switchInterval = 60;
        this.transitionDuration = 22;

        this.viewWidth = 1280;
        this.viewHeight = 720;

        this.nextSwitchTime = switchInterval;
        this.backgroundResId = R.drawable.background;
        this.frameResId = R.drawable.imageback;
        
        this.animations.add(new RotationRight());
        this.animations.add(new RotationLeft());
        this.animations.add(new RotationDown());
        this.animations.add(new RotationUp());

        this.animations.add(new RotationDiagonalUp());
        this.animations.add(new RotationDiagonalDown());

        this.currentAnimation = null;
    }

    @Override
    public final void drawFrame(long time) {
        if (!ready) return;
        if (currentPhoto == null) return;

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        float[] translationMatrix = sceneMatrices.viewProjection;
        int textureId = currentPhoto.id;

        // A transition starts only when time equals nextSwitchTime exactly. It also needs a loaded
        // next photo, so with one photo, or once the list is used up, the current photo stays on
        // screen.
        if (nextSwitchTime > 0 && time == nextSwitchTime) {
            if (photoIndex < this.photoPaths.size() && nextPhoto != null) {
                
                currentAnimation = animations.get(random.nextInt(animations.size()));
                // The animation rotates a copy of the scene matrices, so sceneMatrices keeps the
                // resting view.
                this.currentAnimation.matrices = this.sceneMatrices.copy();
                this.currentAnimation.interval = transitionDuration;
                this.currentAnimation.startTime = time;
                // With forward false, the first half still shows currentPhoto. Once
                // Animation.nextFrame switches to forward, the block below draws nextPhoto
                // instead.
                this.currentAnimation.forward = false;
                
            }            
        }

        if (currentAnimation != null) {
            if (currentAnimation.forward && nextPhoto != null) {
                textureId = nextPhoto.id;
            }
            translationMatrix = currentAnimation.nextFrame(time);
            // A null result means both halves are done: the resting matrix is restored, the old
            // texture is freed and the next photo becomes current.
            if (translationMatrix == null) {
                currentAnimation = null;
                nextSwitchTime = time + switchInterval;
                translationMatrix = sceneMatrices.viewProjection;
                this.currentPhoto.release();
                this.currentPhoto = nextPhoto;
                textureId = currentPhoto.id;
                this.nextPhoto = null;
                
                // skip photos that fail to load
                while (nextPhoto == null) {
                    photoIndex++;
                    if (this.photoPaths.size() > photoIndex) {
                        nextPhoto = new Texture(this.photoPaths.get(photoIndex));
                        if (!nextPhoto.loaded) {
                            nextPhoto = null;
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        // The drawer receives its own array rather than the animation's or the scene's matrix.
        float[] matrix = new float[translationMatrix.length];
        for (int i = 0; i < translationMatrix.length; i++) {
            matrix[i] = translationMatrix[i];
        }
        
        // The background passes its own texture for both texture arguments, while the photo passes
        // the frame texture as the second one.
        backgroundDrawer.draw(backgroundMatrices.viewProjection, backgroundTexture.id,
                backgroundTexture.id);

        photoDrawer.draw(matrix, textureId, frameTexture.id);
    }
    
    @Override
    public final boolean initialize() {
        this.ready = false;
        // With no photos, initialize fails and ready stays false, so drawFrame never draws.
        if (this.photoPaths.size() == 0) return false;

        backgroundTexture = new Texture(this.context, this.backgroundResId);
        frameTexture = new Texture(this.context, this.frameResId);
        currentPhoto = new Texture(this.photoPaths.get(0));
        // Any failed load aborts initialization with ready false. Textures already created stay in
        // their fields for release to free.
        if (!backgroundTexture.loaded || !frameTexture.loaded || !currentPhoto.loaded) {
            return false;
        }

        if (this.photoPaths.size() > 1) {
            this.nextPhoto = new Texture(this.photoPaths.get(1));
            if (!this.nextPhoto.loaded) {
                return false;
            }
        }

        // scene setup
        sceneMatrices = new MatrixSet();
        // The ratio is 1280/720, about 1.78. The camera sits at z = -3 looking at the origin, so
        // the z = 0 plane is exactly at the near distance 3, and the far distance is 7.
        float ratio = this.viewWidth / (float) this.viewHeight;
        GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
        Matrix.frustumM(sceneMatrices.projection, 0, -ratio, ratio, -1.0f, 1.0f, 3.0f, 7.0f);
        Matrix.setLookAtM(sceneMatrices.view, 0, 0.0f, 0.0f, -3.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        Matrix.multiplyMM(sceneMatrices.viewProjection, 0, sceneMatrices.projection, 0,
                sceneMatrices.view, 0);

        // background setup        
        backgroundMatrices = sceneMatrices.copy();
        // The background is shifted by -1 along z in view space. viewProjection is a cached
        // product, so it must be recomputed after the translation.
        Matrix.translateM(backgroundMatrices.view, 0, 0.0f, 0.0f, -1.0f);
        Matrix.multiplyMM(backgroundMatrices.viewProjection, 0, backgroundMatrices.projection, 0,
                backgroundMatrices.view, 0);

        backgroundDrawer = new QuadDrawer();
        photoDrawer = new QuadDrawer();
        // Set only after every texture, matrix and drawer exists.
        ready = true;

        return true;
    }

    @Override
    public final boolean isReady() {
        return this.ready;
    }

    @Override
    public final void release() {
        // Each texture is freed once and its field nulled, so a second release does nothing.
        // Because currentPhoto becomes null, drawFrame also stops drawing.
        if (this.currentPhoto != null) {
            this.currentPhoto.release();
            this.currentPhoto = null;
        }

        if (this.backgroundTexture != null) {
            this.backgroundTexture.release();
            this.backgroundTexture = null;
        }

        if (this.frameTexture != null) {
            this.frameTexture.release();
            this.frameTexture = null;
        }

        if (this.nextPhoto != null) {
            this.nextPhoto.release();
            this.nextPhoto = null;
        }
    }
    
}
