/*
 * Uses the key as its own payload, so a Lua handler receives the same string as data and as key.
 */
package com.hp.eos.android.event.notification;

/**
 * Broadcast to Lua when the app comes to the foreground ("OnForeground") or goes to the
 * background ("OnBackground"); the key is the event's name.
 */
public class HandleAppProcessesEvent extends BroadcastEvent {
    public HandleAppProcessesEvent(String key) {
        super(key, key);
    }
}
