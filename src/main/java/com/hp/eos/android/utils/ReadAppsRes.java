/*
 * Serves file contents out of one packed file, "<appsPath>/Bootstrap/data.bat", through a single
 * shared instance. The constructor reads the header, an int count followed by records of a short
 * path length, UTF-8 path bytes, an int length and an int offset, into a map keyed by
 * "<appsPath>/<path>". getBytes then seeks to a record's offset and reads its length of bytes.
 */
package com.hp.eos.android.utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class ReadAppsRes {

    /**
     * Stays open for the life of the instance and is shared by all callers, so getBytes locks on
     * it.
     */
    RandomAccessFile read;

    HashMap<String, FileInfo> files = new HashMap<String, FileInfo>();
    /**
     * Set by the first getReadAppsRes(String) call; a later call with another path still returns
     * the first instance.
     */
    public static ReadAppsRes mRead;
    public String appsPath;

    private ReadAppsRes(String appsPath) {
        this.appsPath = appsPath;
        readHead();
    }

    public static ReadAppsRes getReadAppsRes(String appsPath) {
        if (mRead == null) {
            mRead = new ReadAppsRes(appsPath);
        }
        return mRead;
    }

    /**
     * Returns null until getReadAppsRes(String) has been called.
     */
    public static ReadAppsRes getReadAppsRes() {
        return mRead;
    }

    /**
     * Looks the file up by File.getPath(), so the path must match the stored key string exactly.
     */
    public byte[] getByte(File filePathName) {
        return getBytes(filePathName.getPath());
    }

    /**
     * Returns null for an unknown name or a read error. Seek and read run under one lock so that
     * two threads cannot move the shared file pointer between them.
     */
    public byte[] getBytes(String fileName) {
        try {
            FileInfo in = files.get(fileName);
            if (in == null)
                return null;
            byte[] ret = new byte[in.fileLength];
            synchronized (read) {
                read.seek(in.fileOffset);
                read.read(ret);
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void readHead() {
        try {
            read = new RandomAccessFile(appsPath + "/Bootstrap/data.bat", "r");
            int n = read.readInt();
            for (int i = 0; i < n; i++) {
                FileInfo fileName = new FileInfo();
                fileName.filePathSize = read.readShort();
                byte[] temp = new byte[fileName.filePathSize];
                read.read(temp);
                fileName.filePath = new String(temp, "utf-8");
                fileName.fileLength = read.readInt();
                fileName.fileOffset = read.readInt();
                // A stored path "js/app.js" under appsPath "/data/apps" is found under the key
                // "/data/apps/js/app.js".
                files.put(appsPath+"/"+fileName.filePath, fileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One header record: where a packed file's bytes start in data.bat and how many bytes it has.
     */
    public static class FileInfo {

        String filePath;
        short filePathSize;
        int fileLength;
        int fileOffset;

        @Override
        public String toString() {
            return "FileInfo [filePath=" + filePath + ", filePathSize=" + filePathSize + ", fileLength="
                    + fileLength + ", fileOffset=" + fileOffset + "]";
        }

    }
}
