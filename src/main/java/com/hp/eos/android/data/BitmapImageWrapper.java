/*
 * Adapts an in-memory Bitmap to the LuaImage operations. On first use it writes the bitmap once to
 * a temporary PNG file and caches that file, which base64 encoding and later copies reuse.
 * writeToFile copies the cached file when there is one; otherwise it compresses the bitmap,
 * choosing the format from the target extension. recycle frees the bitmap, but a file cached
 * earlier stays usable.
 */
package com.hp.eos.android.data;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class BitmapImageWrapper extends LuaImage {
    private static final String TAG = BitmapImageWrapper.class.getName();
    private Bitmap bitmap;
    private File imageFile;

    public BitmapImageWrapper(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.imageFile = imageFile;
    }

    @Override
    public String getBase64String() {
        // Going through getImageFile means the first call writes the temporary PNG, and later
        // calls read the same file.
        File file = getImageFile();

        if (file == null) {
            return null;
        }

        try {
            byte[] bytes = FileUtils.readFileToByteArray(file);
            return new String(Base64.encodeBase64(bytes));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String writeToFile(String filePath) {

        if (StringUtils.isEmpty(filePath)) {
            return null;
        }

        // Once a file is cached, its PNG bytes are copied as they are, whatever extension the
        // destination has.
        if (imageFile != null) {
            try {
                File destImageFile = new File(filePath);
                FileUtils.copyFile(imageFile, destImageFile);
                return filePath;
            } catch (IOException e) {
                return null;
            }
        }

        if (bitmap == null) {
            return null;
        }

        OutputStream output = null;

        try {
            output = new FileOutputStream(filePath);
            // The extension check ignores case, so "photo.PNG" is saved as lossless PNG at quality
            // 100; any other name gives JPEG at quality 75.
            if (filePath.toLowerCase().endsWith(".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, output);
            }
        } catch (IOException e) {
            Log.w(TAG, e.getMessage());
            return null;
        }

        finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
            }
        }

        return filePath;
    }

    @Override
    public File getImageFile() {

        // The file is made only once; after that the cached file is returned even when the bitmap
        // has been recycled.
        if (imageFile == null && bitmap != null) {

            try {
                // Creates a uniquely named file in the default temporary directory, with prefix
                // "image" and suffix "cache".
                File file = File.createTempFile("image", "cache");

                OutputStream output = null;

                try {
                    output = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                } finally {
                    try {
                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException e) {
                    }
                }

                // The file is cached only after its stream has been closed, so a failed write
                // leaves imageFile null.
                imageFile = file;
            } catch (IOException e) {
                Log.w(TAG, e.getMessage());
                return null;
            }
        }

        return imageFile;
    }

    @Override
    public void recycle() {

        // Setting the field to null after recycling stops repeat calls, and later file writes,
        // from using a recycled bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

    }
}
