/*
 * A Lua-table-compatible service object holding the Android Context it was given and reporting
 * itself as non-singleton, so Lua reads its table entries as fields.
 */
package com.hp.eos.android.service;

import android.content.Context;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;

/**
 * The "mp3" service Lua gets through registry.getService: audio. The container registers it;
 * nothing in the container calls it.
 */
public class LUA_MP3Service extends AbstractLuaTableCompatible implements IService {
    private final Context context;

    public LUA_MP3Service(Context context) {
        this.context = context;
    }

    @Override
    public boolean singleton() {
        return false;
    }
}
