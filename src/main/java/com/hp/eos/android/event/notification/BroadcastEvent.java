/*
 * Changes only the broadcast flag; the key and payload are handled as in BaseEvent.
 */
package com.hp.eos.android.event.notification;

/**
 * An event every action bound to its key gets, until one stops its propagation.
 */
public class BroadcastEvent extends BaseEvent {
    public BroadcastEvent(String key, Object data) {
        super(key, data);
    }

    @Override
    public boolean isBroadcast() {
        return true;
    }
}
