/*
 * Gives the app's download folder and converts pictures between base64 text, bitmaps and JPEG
 * files, using the container's context from CAPManager.
 */
package com.lanrerio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.hp.eos.android.conf.CAPManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files of the app layer: the download folder and pictures as base64 or files.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** The folder downloads go to: the external files folder when there is one. */
    public static File getRootFile() {
        File external = CAPManager.getContext().getExternalFilesDir(null);
        // Falls back to internal storage when no external files folder is available, and creates
        // the folder when it is missing.
        File root = external != null ? external : CAPManager.getContext().getFilesDir();
        root.mkdirs();
        return root;
    }

    public static Bitmap base64ToPicture(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // Malformed base64 makes Base64.decode throw IllegalArgumentException; bytes that are not
        // a readable image give null.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Saves the picture as JPEG to the file, named fileName. */
    public static void saveBitmap(Bitmap bitmap, File file, String fileName) throws IOException {
        // Missing parent folders are created, and an existing file is overwritten.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Written as JPEG at quality 90, so any transparency is lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }
}
