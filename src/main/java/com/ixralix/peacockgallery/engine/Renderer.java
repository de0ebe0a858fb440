package com.ixralix.peacockgallery.engine;

/** What a Slideshow draws; every call comes on the GL thread. */
public interface Renderer {

    void drawFrame(long time);

    boolean initialize();

    boolean isReady();

    void release();
}
