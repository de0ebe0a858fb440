package com.ixralix.peacockgallery.metadata;

import android.media.ExifInterface;

import com.ixralix.peacockgallery.util.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class FileUtils {

    /**
     * The EXIF DateTimeOriginal, else DateTime, in the device's time zone, in milliseconds; else the
     * file's last-modified time. Throws when the file cannot be read.
     */
    public static long getTakenDate(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        if (null == date) {
            date = exif.getAttribute(ExifInterface.TAG_DATETIME);
        }
        if (null != date) {
            try {
                return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(date).getTime();
            } catch (ParseException e) {
                // an unreadable date falls back to the file time
            }
        }
        return new File(path).lastModified();
    }

    /** Files in the app's own folder hold no photos to read text from. */
    public static boolean isExcluded(String path) {
        return path.startsWith(StoragePaths.getPeacockFolder());
    }
}
