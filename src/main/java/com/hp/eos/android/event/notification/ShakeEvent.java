/*
 * Fixes the key; the payload is whatever name the sender passes.
 */
package com.hp.eos.android.event.notification;

/**
 * Broadcast to Lua under the key "Shake", with the name as its data.
 */
public class ShakeEvent extends BroadcastEvent {
    public ShakeEvent(Object name) {
        super("Shake", name);
    }
}
