/*
 * Immutable pair of window width and height. Both are shorts, so sizes above 32767 cannot be held.
 */
package com.hp.eos.prepkg.reader.model;

/**
 * The app window size a skin is chosen for.
 */
public class DeviceInfo {
    private final short width;
    private final short height;

    public DeviceInfo(short width, short height) {
        this.width = width;
        this.height = height;
    }

    public short getWidth() {
        return width;
    }

    public short getHeight() {
        return height;
    }
}
