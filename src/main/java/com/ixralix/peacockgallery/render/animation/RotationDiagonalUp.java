package com.ixralix.peacockgallery.render.animation;

import com.ixralix.peacockgallery.engine.Vector3;

/**
 * Rotation transition about the diagonal axis (1, 1, 0) in the xy plane.
 */
public final class RotationDiagonalUp extends AxisRotation {

    public RotationDiagonalUp() {
        super(new Vector3(1.0f, 1.0f, 0.0f));
    }

}
