/*
 * A Lua-table-compatible service object that stores the Android Context given at construction and
 * reports itself as non-singleton, exposing its table entries to Lua.
 */
package com.hp.eos.android.service;

import android.content.Context;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;

/**
 * The "location" service Lua gets through registry.getService: the device's location. The container registers it;
 * nothing in the container calls it.
 */
public class LUA_LocationServiceImpl extends AbstractLuaTableCompatible implements IService {
    private final Context context;

    public LUA_LocationServiceImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean singleton() {
        return false;
    }
}
