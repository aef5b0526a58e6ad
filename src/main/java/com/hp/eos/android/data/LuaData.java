/*
 * Wraps a byte array for Lua and reports its length, or reads it as UTF-8 text.
 */
package com.hp.eos.android.data;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;

import java.nio.charset.Charset;

/**
 * Bytes handed to Lua, such as a loaded file or an encoded image.
 */
public class LuaData extends AbstractLuaTableCompatible {
    private final byte[] bytes;

    public LuaData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getLength() {
        // A null array counts as length 0.
        return bytes == null ? 0 : bytes.length;
    }

    @Override
    public String toString() {
        // Decodes as UTF-8 on every call; null bytes give null, not an empty string.
        return bytes == null ? null : new String(bytes, Charset.forName("UTF-8"));
    }
}
