/*
 * Stand-in for the Baidu location SDK's listener base, which no registry serves here. No
 * location service runs behind it: nothing hands it a location.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
