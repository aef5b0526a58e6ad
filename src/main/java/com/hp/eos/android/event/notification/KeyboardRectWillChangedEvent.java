/*
 * Fixes the key, which differs from the class name, so Lua handlers must bind to the string
 * exactly as written.
 */
package com.hp.eos.android.event.notification;

/**
 * Broadcast to Lua under the key "KeyboardRectWillChange", with the rect as its data.
 */
public class KeyboardRectWillChangedEvent extends BroadcastEvent {
    public KeyboardRectWillChangedEvent(Object rect) {
        super("KeyboardRectWillChange", rect);
    }
}
