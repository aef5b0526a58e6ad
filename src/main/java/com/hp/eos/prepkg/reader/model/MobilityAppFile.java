/*
 * Immutable record of one packaged file: its path, its byte offset and length in the package, and
 * whether the path was infixed when the reader built it.
 */
package com.hp.eos.prepkg.reader.model;

/**
 * A file of a skin: its path in the app and where its bytes lie in the package.
 */
public class MobilityAppFile {
    private final String path;
    private final long offset;
    /**
     * The length is an int, while the offset is a long, so one file is limited to
     * Integer.MAX_VALUE bytes.
     */
    private final int length;
    private final boolean infixedPath;

    public MobilityAppFile(String path, long offset, int length, boolean infixedPath) {
        this.path = path;
        this.offset = offset;
        this.length = length;
        this.infixedPath = infixedPath;
    }

    public String getPath() {
        return path;
    }

    public long getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    public boolean isInfixedPath() {
        return infixedPath;
    }
}
