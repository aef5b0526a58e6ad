/*
 * Checks that the beacon service passes both the Bluetooth status and the beacons ranged in a
 * region to the watcher functions a script registers. The script adds a status watcher, a range
 * watcher and a region by UUID. The test then plays the beacon library's part itself: it calls
 * didEnterRegion on the application and invokes every ranging notifier registered on the shared
 * beacon manager. It waits on the globals the watchers set, because they reach the script only
 * after run returns.
 */
package com.hp.eos.android.service;

import static com.solrotor.tni.ui.activity.AppStart.global;
import static com.solrotor.tni.ui.activity.AppStart.run;
import static com.solrotor.tni.ui.activity.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.eos.android.CAPApplication;
import com.hp.eos.android.conf.CAPManager;
import com.solrotor.tni.ui.activity.AppStart;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The "beacon" service: a region's status, and the beacons ranged in it, reach the script.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    private static final String APP = "Bootstrap";
    /**
     * The region's proximity UUID. It is used in the script's addRegion, in the Region and in the
     * Beacon built here, and the range watcher hands it back as its first argument.
     */
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    @Before
    public void start() throws Exception {
        AppStart.start();
    }

    @Test
    public void regionStatusAndRangedBeaconsReachTheWatchers() throws Exception {
        // The range watcher turns each beacon into a 'major/minor' string, so the result compares
        // with a plain Java list.
        assertEquals(0, run(APP, "local beacon = registry.getService('beacon')\n"
                + "beacon:addStatusWatcher(function(on, status) bluetooth = status end)\n"
                + "beacon:addRangeWatcher(function(uuid, beacons)\n"
                + "  ranged = uuid; found = {}\n"
                + "  for i, b in ipairs(beacons) do found[#found + 1] = b.major .. '/' .. b.minor end\n"
                + "end)\n"
                + "beacon:addRegion('" + UUID + "')"));
        // no Bluetooth LE here
        assertTrue(waitFor(() -> "N/A".equals(global(APP, "bluetooth"))));

        // entering the region starts ranging; the library hands the beacons to the notifier
        Region region = new Region("ibeacon", Identifier.parse(UUID), null, null);
        ((CAPApplication) RuntimeEnvironment.getApplication()).didEnterRegion(region);
        // id2 and id3 are the major and minor that the watcher joins into '7/9'.
        Beacon beacon = new Beacon.Builder().setId1(UUID).setId2("7").setId3("9").setRssi(-60).setTxPower(-59).build();
        // These notifiers are the ones added once entering the region started ranging, which is
        // why didEnterRegion is called first. Each one is called with a one-beacon list, as the
        // library would call it.
        for (RangeNotifier notifier : CAPManager.getmBeaconManager().getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
        }
        // The watcher runs after run has returned, so the test waits for found before it reads any
        // of the globals.
        assertTrue(waitFor(() -> global(APP, "found") != null));
        assertEquals(UUID, global(APP, "ranged"));
        assertEquals(Collections.singletonList("7/9"), global(APP, "found"));
    }
}
