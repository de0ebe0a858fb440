/*
 * Slideshow configured with a GalleryRenderer for the given photos and the given shader sources.
 */
package com.ixralix.peacockgallery.render;

import android.content.Context;

import com.ixralix.peacockgallery.engine.Slideshow;

import java.util.LinkedList;

public final class GalleryView extends Slideshow {

    public GalleryView(Context context, LinkedList<String> photos, String vertexShader,
                       String fragmentShader) {
        // The first argument is 0 for no photos. Otherwise it is 44 frames for each of the n-1
        // transitions plus 60 per photo; for example, 3 photos give 2×44 + 3×60 = 268.
        super(
                photos.size() == 0 ? 0 : (photos.size()-1) * 2 * 22 + photos.size() * 2 * 30,
                new GalleryRenderer(context, photos),
                vertexShader, fragmentShader);
    }

}
