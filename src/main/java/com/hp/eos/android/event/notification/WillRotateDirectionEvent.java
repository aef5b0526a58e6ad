/*
 * Fixes the key; the direction is an untyped Object, passed to handlers unchanged.
 */
package com.hp.eos.android.event.notification;

/**
 * Broadcast to Lua under the key "WillRotateDirection", with the direction as its data.
 */
public class WillRotateDirectionEvent extends BroadcastEvent {
    public WillRotateDirectionEvent(Object direction) {
        super("WillRotateDirection", direction);
    }
}
