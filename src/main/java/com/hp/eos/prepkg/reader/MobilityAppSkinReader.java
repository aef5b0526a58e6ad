/*
 * Fills a skin's file list by reading its binary file table from the package through one
 * RandomAccessFile. Each entry is turned into a MobilityAppFile, and the skin decides whether its
 * path is infixed.
 */
package com.hp.eos.prepkg.reader;

import com.hp.eos.prepkg.reader.model.MobilityAppFile;
import com.hp.eos.prepkg.reader.model.MobilityAppSkin;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a skin's file table from the package: at the skin's offset, a count (int) and, for each
 * file, its path (int length, UTF-8 bytes), its offset in the package (long) and its length (int).
 */
public class MobilityAppSkinReader {
    private final RandomAccessFile file;

    public MobilityAppSkinReader(RandomAccessFile file) {
        this.file = file;
    }

    public void load(MobilityAppSkin skin) throws IOException {
        // Clearing first makes a repeated load replace the list instead of appending duplicates.
        skin.getFiles().clear();
        // Seeking moves the shared file pointer, so two loads on one reader must not interleave.
        file.seek(skin.getOffset());
        int count = file.readInt();
        for (int i = 0; i < count; i++) {
            // RandomAccessFile reads big-endian ints. A negative length throws
            // NegativeArraySizeException.
            byte[] path = new byte[file.readInt()];
            file.readFully(path);
            long offset = file.readLong();
            int length = file.readInt();
            String p = new String(path, "UTF-8");
            // Infixed status is fixed here, so the skin's infixed paths must already be set, which
            // MobilityApp's constructor does.
            skin.getFiles().add(new MobilityAppFile(p, offset, length, skin.isInfixed(p)));
        }
    }
}
