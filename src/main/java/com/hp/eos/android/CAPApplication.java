package com.hp.eos.android;

import android.app.Application;
import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.exception.InitializeException;

import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;

/**
 * The application: starts the container (CAPManager.initCAP) and hears of the beacon regions the
 * apps watch.
 */
public class CAPApplication extends Application implements BootstrapNotifier {
    private static final String TAG = CAPApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            CAPManager.initCAP(this);
        } catch (InitializeException e) {
            Log.e(TAG, "Unable to start the container.", e);
        }
    }

    @Override
    public void didEnterRegion(Region region) {
        CAPManager.didEnterRegion(region);
    }

    @Override
    public void didExitRegion(Region region) {
        Log.d(TAG, "exited region " + region);
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        Log.d(TAG, "region " + region + " state " + state);
    }
}
