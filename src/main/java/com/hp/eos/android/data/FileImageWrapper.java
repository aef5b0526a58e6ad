/*
 * Adapts an image file on disk to the LuaImage operations. Encoding and copying return null when
 * there is no file or it does not exist, and recycle has nothing to release.
 */
package com.hp.eos.android.data;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class FileImageWrapper extends LuaImage {
    private static final String TAG = FileImageWrapper.class.getName();
    private File imageFile;

    public FileImageWrapper(String imagePath) {
        // A null or empty path leaves imageFile null, which every method treats as "no image".
        if (StringUtils.isEmpty(imagePath)) {
            this.imageFile = null;
        } else {
            this.imageFile = new File(imagePath);
        }
    }

    @Override
    public String getBase64String() {
        // A missing file gives null instead of an IOException from the read.
        if (imageFile == null || !imageFile.exists()) {
            return null;
        }

        try {
            byte[] bytes = FileUtils.readFileToByteArray(this.imageFile);
            return new String(Base64.encodeBase64(bytes));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String writeToFile(String filePath) {
        // The destination path is not checked; a copy that fails returns null.
        if (imageFile != null && imageFile.exists()) {
            try {
                File destImageFile = new File(filePath);
                FileUtils.copyFile(imageFile, destImageFile);
                return filePath;
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public File getImageFile() {
        // Returns the file even if it does not exist, unlike the methods above, which check first.
        return imageFile;
    }

    /**
     * No bitmap is held in memory, so there is nothing to free.
     */
    @Override
    public void recycle() {
        // no-op
    }
}
