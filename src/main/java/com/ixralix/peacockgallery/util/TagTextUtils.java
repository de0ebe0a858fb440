/*
 * Joins the text a JPEG carries in its EXIF ImageDescription and UserComment fields into one line.
 */
package com.ixralix.peacockgallery.util;

import android.media.ExifInterface;

import java.io.IOException;

public final class TagTextUtils {

    /** The text the JPEG carries in its EXIF ImageDescription and UserComment, empty when none. */
    public static String extractText(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        StringBuilder text = new StringBuilder();
        for (String tag : new String[]{ExifInterface.TAG_IMAGE_DESCRIPTION, ExifInterface.TAG_USER_COMMENT}) {
            String value = exif.getAttribute(tag);
            // Blank values are skipped, and a single space goes only between two texts: " Sunset "
            // and "sea" give "Sunset sea".
            if (null != value && value.trim().length() > 0) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(value.trim());
            }
        }
        return text.toString();
    }
}
