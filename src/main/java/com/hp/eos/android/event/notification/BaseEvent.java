/*
 * Pairs a key with an arbitrary payload. Both flag methods return a constant false here, and
 * BroadcastEvent overrides isBroadcast.
 */
package com.hp.eos.android.event.notification;

/**
 * An event for the actions bound to its key; only the first bound action gets it.
 */
public class BaseEvent {
    private final String key;
    private final Object data;

    public BaseEvent(String key, Object data) {
        this.key = key;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public Object getData() {
        return data;
    }

    public boolean isBroadcast() {
        return false;
    }

    /** No action here stops the propagation of an event. */
    public boolean isPropagationStopped() {
        return false;
    }

    @Override
    public String toString() {
        // Prints only the class name and the key, e.g. "ShakeEvent(Shake)", leaving out the
        // payload.
        return getClass().getSimpleName() + "(" + key + ")";
    }
}
