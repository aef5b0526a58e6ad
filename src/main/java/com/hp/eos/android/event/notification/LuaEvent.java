/*
 * Not a broadcast: it keeps BaseEvent's delivery to the first bound action only.
 */
package com.hp.eos.android.event.notification;

/**
 * An event posted from Lua with dispatcher:post(key, data).
 */
public class LuaEvent extends BaseEvent {
    public LuaEvent(String key, Object data) {
        super(key, data);
    }
}
