package com.hp.eos.android.conf;

/**
 * Told of the launcher Activity's lifecycle; onDestroy answers whether the listener may go.
 */
public interface CapLifeListener {
    void onResume();

    void onPause();

    boolean onDestroy();
}
