package com.hp.eos.android.conf;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the launcher Activity's lifecycle on to the listeners registered with it.
 */
public final class CapLifeManager {
    private static final List<CapLifeListener> LISTENERS = new ArrayList<CapLifeListener>();

    private CapLifeManager() {
    }

    public static synchronized void registerActivityLife(CapLifeListener listener) {
        LISTENERS.add(listener);
    }

    public static synchronized void onResume() {
        for (CapLifeListener listener : new ArrayList<CapLifeListener>(LISTENERS)) {
            listener.onResume();
        }
    }

    public static synchronized void onPause() {
        for (CapLifeListener listener : new ArrayList<CapLifeListener>(LISTENERS)) {
            listener.onPause();
        }
    }

    /** Listeners whose onDestroy answers true are dropped. */
    public static synchronized void onDestroy() {
        for (CapLifeListener listener : new ArrayList<CapLifeListener>(LISTENERS)) {
            if (listener.onDestroy()) {
                LISTENERS.remove(listener);
            }
        }
    }
}
