package com.ixralix.peacockgallery.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/** A bitmap uploaded as a GL texture; made and released on the GL thread. */
public final class Texture {
    public boolean loaded = false;
    public int id = 0;

    public Texture(Context context, int resId) {
        load(BitmapFactory.decodeResource(context.getResources(), resId));
    }

    public Texture(String path) {
        load(BitmapFactory.decodeFile(path));
    }

    private void load(Bitmap bitmap) {
        if (bitmap == null) return;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        id = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        // No mipmaps and clamped edges, or a photo whose sides are not powers of two samples black.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        loaded = true;
    }

    public void release() {
        GLES20.glDeleteTextures(1, new int[] {id}, 0);
    }
}
