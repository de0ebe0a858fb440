package com.ixralix.peacockgallery.render.animation;

import com.ixralix.peacockgallery.engine.Vector3;

/**
 * Rotation transition about the axis (0, -1, 0), the negative y axis.
 */
public final class RotationDown extends AxisRotation {
    
    public RotationDown() {
        super(new Vector3(0.0f, -1.0f, 0.0f));
    }
    
}
