/*
 * Stand-in for the AltBeacon library (Bluetooth LE beacons), which no registry serves here. This
 * machine has no Bluetooth: no beacon is ever ranged, and checkAvailability answers false.
 */
package org.altbeacon.beacon.startup;

import android.content.Context;

import org.altbeacon.beacon.Region;

public interface BootstrapNotifier {
    Context getApplicationContext();

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
