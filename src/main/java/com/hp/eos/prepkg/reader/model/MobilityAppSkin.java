/*
 * Holds one skin's screen sizes, the position of its file table, the app's infixed paths, and the
 * file list that the reader fills in place. isInfixed tests a path against the infixed list, and
 * getFileByPath searches the loaded files.
 */
package com.hp.eos.prepkg.reader.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One skin of an app: the screen it suits and where its file table lies in the package. The
 * files are known once MobilityAppSkinReader has loaded it.
 */
public class MobilityAppSkin {
    private final short smallWidth;
    private final short width;
    private final short height;
    private final int offset;
    private final int length;
    /**
     * This stays empty until MobilityApp sets it, so before then isInfixed returns false for every
     * path.
     */
    private List<String> infixedPaths = Collections.emptyList();
    private final List<MobilityAppFile> files = new ArrayList<MobilityAppFile>();

    public MobilityAppSkin(short smallWidth, short width, short height, int offset, int length) {
        this.smallWidth = smallWidth;
        this.width = width;
        this.height = height;
        this.offset = offset;
        this.length = length;
    }

    public short getSmallWidth() {
        return smallWidth;
    }

    public short getWidth() {
        return width;
    }

    public short getHeight() {
        return height;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    /**
     * Package-private, so only code in the model package, such as MobilityApp's constructor, can
     * replace the list.
     */
    void setInfixedPaths(List<String> infixedPaths) {
        this.infixedPaths = infixedPaths;
    }

    /** A path under one of the app's infixed paths stays inside the package. */
    public boolean isInfixed(String path) {
        for (String infixed : infixedPaths) {
            // A prefix match needs a slash boundary. With infixed "res", both "res" and
            // "res/a.png" match but "resx/a.png" does not. An entry such as "res/" already ends in
            // a slash and is used as is.
            if (path.equals(infixed) || path.startsWith(infixed.endsWith("/") ? infixed : infixed + "/")) {
                return true;
            }
        }
        return false;
    }

    public List<MobilityAppFile> getFiles() {
        return files;
    }

    /**
     * Linear search that returns the first file with an equal path. It returns null when nothing
     * matches, including before the skin is loaded.
     */
    public MobilityAppFile getFileByPath(String path) {
        for (MobilityAppFile file : files) {
            if (file.getPath().equals(path)) {
                return file;
            }
        }
        return null;
    }
}
