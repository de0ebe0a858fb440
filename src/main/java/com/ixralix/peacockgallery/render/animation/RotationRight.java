package com.ixralix.peacockgallery.render.animation;

import com.ixralix.peacockgallery.engine.Vector3;

/**
 * Rotation transition about the axis (1, 0, 0), the positive x axis.
 */
public final class RotationRight extends AxisRotation {

    public RotationRight() {
        super(new Vector3(1.0f, 0.0f, 0.0f));
    }

}
