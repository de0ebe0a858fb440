package com.ixralix.peacockgallery.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public final class Permissions {

    /**
     * True only when both external storage write and read permissions are granted. The read check
     * runs only if write is granted.
     */
    public static boolean hasStorageAccess(final Context context) {
        return Permissions.isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && Permissions.isPermissionGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static boolean isPermissionGranted(final Context context, final String permission) {
        // Context.checkSelfPermission asks about the current grant state at call time.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }


}
