package com.ixralix.peacockgallery.engine;

import android.opengl.Matrix;

/** Column-major 4x4 matrices as android.opengl.Matrix uses them. */
public final class MatrixSet {
    public float[] projection = new float[16];
    public float[] view = new float[16];
    public float[] viewProjection = new float[16];

    public MatrixSet copy() {
        MatrixSet result = new MatrixSet();
        System.arraycopy(projection, 0, result.projection, 0, 16);
        System.arraycopy(view, 0, result.view, 0, 16);
        System.arraycopy(viewProjection, 0, result.viewProjection, 0, 16);
        return result;
    }

    /** Turns the view by angle degrees about the axis (x, y, z), which need not be unit length. */
    public void rotation(float x, float y, float z, float angle) {
        Matrix.rotateM(view, 0, angle, x, y, z);
        Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);
    }
}
