/*
 * Parses the app index of a package file. The last 8 bytes hold a big-endian long offset to the
 * index, which starts with two magic shorts and a count of apps. Each app record then gives its
 * name, its infixed paths and its skin entries. The File overload opens and closes its own file,
 * while the RandomAccessFile overload leaves the file open and its pointer just past the index.
 */
package com.hp.eos.prepkg.reader;

import com.hp.eos.prepkg.reader.model.MobilityApp;
import com.hp.eos.prepkg.reader.model.MobilityAppSkin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;

public class MobilityAppReader {

    public List<MobilityApp> load(File file) throws IOException {
        RandomAccessFile raFile = new RandomAccessFile(file, "r");
        // 读取应用索引的偏移量
        raFile.seek(raFile.length() - 8);
        // RandomAccessFile reads big-endian, so the file must store this offset most significant
        // byte first.
        long offset = raFile.readLong();

        // 读取并校验Magic Number
        raFile.seek(offset);
        if (!verifyMagicNumber(raFile)) {
            throw new IllegalArgumentException("Failed to verify the magic number for app index file.");
        }

        List<MobilityApp> apps = loadApps(raFile);
        raFile.close();
        return apps;
    }

    public List<MobilityApp> load(RandomAccessFile raFile) throws IOException {
        // 读取应用索引的偏移量
        raFile.seek(raFile.length() - 8);
        long offset = raFile.readLong();

        // 读取并校验Magic Number
        raFile.seek(offset);
        if (!verifyMagicNumber(raFile)) {
            throw new IllegalArgumentException("Failed to verify the magic number for app index file.");
        }

        List<MobilityApp> apps = loadApps(raFile);
        return apps;
    }

    private List<MobilityApp> loadApps(RandomAccessFile raFile) throws IOException {
        int count = loadAppCount(raFile);
        // A zero or negative count yields null rather than an empty list.
        if (count <= 0) {
            return null;
        }
        List<MobilityApp> apps = new LinkedList<MobilityApp>();
        for (int i = 0; i < count; i++) {
            apps.add(loadApp(raFile));
        }
        return apps;
    }

    /**
     * Each record is laid out as a short name length and name bytes, the infixed paths, a short
     * skin count, and per skin three shorts plus an int offset and an int length, so 14 bytes per
     * skin.
     */
    private MobilityApp loadApp(RandomAccessFile raFile) throws IOException {
        String appName = loadAppName(raFile);
        List<String> infixedPaths = loadInfixedPaths(raFile);

        List<MobilityAppSkin> skins = new LinkedList<MobilityAppSkin>();
        short skinCount = raFile.readShort();
        for (int i = 0; i < skinCount; i++) {
            short smallWidth = raFile.readShort();
            short width = raFile.readShort();
            short height = raFile.readShort();
            int offset = raFile.readInt();
            int length = raFile.readInt();
            skins.add(new MobilityAppSkin(smallWidth, width, height, offset, length));
        }
        return new MobilityApp(appName, infixedPaths, skins);
    }

    private List<String> loadInfixedPaths(RandomAccessFile raFile) throws IOException {
        List<String> infixedPaths = new LinkedList<String>();
        short count = raFile.readShort();
        for (int i = 0; i < count; i++) {
            // Each path has an int byte length followed by its bytes, decoded with the platform
            // default charset.
            int len = raFile.readInt();
            byte[] bytes = new byte[len];
            raFile.read(bytes);
            infixedPaths.add(new String(bytes));
        }
        return infixedPaths;
    }

    private String loadAppName(RandomAccessFile raFile) throws IOException {
        short nameLen = raFile.readShort();
        byte[] bytes = new byte[nameLen];
        raFile.read(bytes);
        return new String(bytes);
    }

    private short loadAppCount(RandomAccessFile raFile) throws IOException {
        // The count is a signed short, so at most 32767 apps can be listed.
        return raFile.readShort();
    }

    private boolean verifyMagicNumber(RandomAccessFile raFile) throws IOException {
        short magicNumber1 = raFile.readShort();
        short magicNumber2 = raFile.readShort();
        // Both constants exceed the short range as int literals, so they are cast to compare
        // against the signed values read.
        if (magicNumber1 == (short) 0xABBE && (magicNumber2 == (short) 0xBABE)) {
            return true;
        }
        return false;
    }
}
