/*
 * Two-phase transition. nextFrame runs stepBackward until interval frames have passed since
 * startTime, then flips forward, restarts the count and runs stepForward for another interval. It
 * returns the current viewProjection each frame and null at the end. Callers must set matrices,
 * interval, startTime and forward=false before the first call.
 */
package com.ixralix.peacockgallery.render.animation;

import com.ixralix.peacockgallery.engine.MatrixSet;

public abstract class Animation {

    public long interval;
    public long startTime;
    public boolean forward;
    public MatrixSet matrices;

    protected abstract void stepForward(long interval);

    protected abstract void stepBackward(long interval);

    // returns null once both halves of the transition are done
    public final float[] nextFrame(long frame) {
        // Example with interval 22 and startTime 100: frames 100–121 step backward, and frame 122
        // starts the forward half with startTime 122. At frame 144 the call returns null.
        if (frame - this.startTime >= this.interval) {
            if (this.forward) {
                return null;
            } else {
                this.forward = true;
                this.startTime = frame;
            }
        }

        if (this.forward) {
            stepForward(this.interval);
        } else {
            stepBackward(this.interval);
        }
        
        return matrices.viewProjection;
    }

}
