package com.ixralix.peacockgallery.render.animation;

import com.ixralix.peacockgallery.engine.Vector3;

/**
 * Rotation transition that passes a fixed axis and an angle of 180/interval to matrices.rotation
 * on every step of both halves.
 */
public abstract class AxisRotation extends Animation {

    Vector3 axis;

    
    public AxisRotation(Vector3 axis) {
        // The components are copied into a new Vector3, so later changes to the caller's vector do
        // not affect this animation.
        this.axis = new Vector3(axis.x, axis.y, axis.z);
    }

    @Override
    protected final void stepForward(long interval) {
        // With an interval of 22, each step is about 8.18.
        matrices.rotation(this.axis.x, this.axis.y, this.axis.z, 
                180.0f / interval);
    }

    @Override
    protected final void stepBackward(long interval) {
        // The backward half uses the same axis and angle as the forward half.
        matrices.rotation(this.axis.x, this.axis.y, this.axis.z,
                180.0f / interval);
    }
    
}
