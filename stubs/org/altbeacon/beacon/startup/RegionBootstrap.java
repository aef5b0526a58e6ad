/*
 * Stand-in for the AltBeacon library (Bluetooth LE beacons), which no registry serves here. This
 * machine has no Bluetooth: no beacon is ever ranged, and checkAvailability answers false.
 */
package org.altbeacon.beacon.startup;

import org.altbeacon.beacon.Region;

/**
 * Watches a region and tells the notifier when the device enters or leaves it.
 */
public class RegionBootstrap {
    private final BootstrapNotifier notifier;
    private final Region region;

    public RegionBootstrap(BootstrapNotifier notifier, Region region) {
        this.notifier = notifier;
        this.region = region;
    }
}
