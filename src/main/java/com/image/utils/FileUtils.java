/*
 * Builds a new, time-named file path for a camera photo.
 */
package com.image.utils;

import android.content.Context;

import java.io.File;

/**
 * Files of the image selector.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** A new file for a camera photo, in the external cache's tmppic folder that the FileProvider shares. */
    public static File createCameraFile(Context context) {
        // Falls back to the internal files folder when getExternalCacheDir returns null because
        // external storage is unavailable.
        File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getFilesDir();
        File dir = new File(base, "tmppic");
        dir.mkdirs();
        // The file itself is not created here; each photo is named by the current millisecond.
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }
}
