/*
 * Reads the active network each time a broadcast arrives and forwards the result through
 * CAPManager.sendEvent.
 */
package com.hp.eos.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.event.notification.BroadcastEvent;

/**
 * Tells Lua when the network comes or goes: the broadcast event "NetworkStateChanged" with true
 * when a network is connected.
 */
public class NetWorkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Sent on every broadcast, even when the state is unchanged; a missing connectivity
        // service or no active network counts as false.
        CAPManager.sendEvent(new BroadcastEvent("NetworkStateChanged", info != null && info.isConnected()));
    }
}
