/*
 * Stand-in for the AltBeacon library (Bluetooth LE beacons), which no registry serves here. This
 * machine has no Bluetooth: no beacon is ever ranged, and checkAvailability answers false.
 */
package org.altbeacon.beacon.powersave;

import android.content.Context;

public class BackgroundPowerSaver {
    public BackgroundPowerSaver(Context context) {
    }
}
