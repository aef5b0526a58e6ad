/*
 * Stand-in for the AltBeacon library (Bluetooth LE beacons), which no registry serves here. This
 * machine has no Bluetooth: no beacon is ever ranged, and checkAvailability answers false.
 */
package org.altbeacon.beacon;

/**
 * A beacon identifier: a UUID string or a number.
 */
public class Identifier {
    private final String value;

    private Identifier(String value) {
        this.value = value;
    }

    public static Identifier parse(String value) {
        return new Identifier(value);
    }

    public String toUuidString() {
        return value;
    }

    public int toInt() {
        return Integer.parseInt(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
