/*
 * Builds directory path strings, each ending in "/": the peacock folder on external storage, the
 * internal files directory, the DCIM camera folder and a removable card's root. No directories are
 * created.
 */
package com.ixralix.peacockgallery.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class StoragePaths {

    public static String getPeacockFolder() {
        String dirName = "peacock/";
        String basePath = Environment.getExternalStorageDirectory().getPath();
        // Ensures exactly one separator before the folder name; for example, "/storage/emulated/0"
        // becomes "/storage/emulated/0/peacock/".
        if (!basePath.endsWith("/")) basePath += "/";
        return basePath + dirName;
    }

    public static String getInternalFilesDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    public static String getCameraFolder() {
        try {
            String basePath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).getPath();
            return  basePath + "/Camera/";
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Takes the first removable app-specific external directory and cuts its path at "/Android";
     * for example, "/storage/X/Android/data/pkg/files" gives "/storage/X/".
     */
    public static String getSdCardRoot(Context context) {
        File[] externalFilesDirs = context.getExternalFilesDirs(null);
        for (File file : externalFilesDirs) {
            // entries are null for storage that is currently unavailable
            if (file != null && Environment.isExternalStorageRemovable(file)) {
                String fullPath = file.getPath();
                if (fullPath.contains("/Android")) {
                    String[] parts = fullPath.split("/Android");
                    // Requires exactly one "/Android" piece with a nonempty prefix. Otherwise the
                    // loop moves to the next entry, and null is returned if none qualifies.
                    if (2 == parts.length && parts[0].length() > 0)
                        return parts[0] + "/";
                }
            }
        }
        return null;
    }

}
