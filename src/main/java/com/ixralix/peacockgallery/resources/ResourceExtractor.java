package com.ixralix.peacockgallery.resources;

import android.content.Context;

import com.ixralix.peacockgallery.util.StoragePaths;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class ResourceExtractor {

    /**
     * Copies a raw resource into the internal files folder, named after its resource entry plus
     * ext (nothing when null). Returns false when it fails.
     */
    public static boolean copyRawResource(Context context, int resId, String ext) {
        try {
            String name = context.getResources().getResourceEntryName(resId) + (null == ext ? "" : ext);
            InputStream in = context.getResources().openRawResource(resId);
            OutputStream out = new FileOutputStream(StoragePaths.getInternalFilesDir(context) + name);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
