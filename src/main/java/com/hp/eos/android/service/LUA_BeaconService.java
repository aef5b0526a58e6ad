/*
 * Lua-facing service for iBeacon ranging. Scripts register callback functions, ask to monitor a
 * UUID region, and receive beacon lists and a Bluetooth status through those callbacks. addRegion
 * runs its work on the UI thread and reports status on a background thread. Ranging results arrive
 * through the RangeNotifier callback and are turned into lists of maps. Both watcher lists prune
 * callbacks whose Lua function is no longer valid.
 */
package com.hp.eos.android.service;

import android.content.Context;

import com.hp.eos.android.CAPApplication;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class LUA_BeaconService extends AbstractLuaTableCompatible implements RangeNotifier, LuaTableCompatibleState, IService {


    private LuaState L;

    /**
     * Creating the service starts a location permission check on the current activity. The result
     * callbacks are empty, so the service is built whatever the user decides.
     */
    public LUA_BeaconService(Context c){
        // 动态请求危险权限
        PermissionHelper helper = new PermissionHelper();
        helper.checkPermission(CAPManager.getCurrentActivity() , new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int permissionType) {
            }

            @Override
            public void getPermissionFail(int permissionType) {
            }
        }, PermissionHelper.LOCATION);
    }

    @Override
    public void setCurrentState(LuaState L){
        this.L = L;
    }

    /**
     * Range watchers receive the region UUID and the beacon list; status watchers receive false
     * and a status text.
     */
    public List<LuaFunction> watchers = Collections.synchronizedList(new ArrayList<LuaFunction>());
    public List<LuaFunction> statuswatchers = Collections.synchronizedList(new ArrayList<LuaFunction>());
    //LUA API
    public void addRegion(final String uuidstring){
        //beacon station monitor
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Builds an iBeacon region from the UUID text, with no major or minor filter, and
                // starts a RegionBootstrap for it on the application.
                CAPApplication application = (CAPApplication)CAPManager.getCurrentActivity().getApplication();
                BeaconManager beaconManager = CAPManager.getmBeaconManager();
                Region region = new Region("ibeacon",  Identifier.parse(uuidstring), null, null);
                RegionBootstrap regionBootstrap = new RegionBootstrap(application, region);
                String status = "N/A";
                try {
                    // If the beacon manager reports Bluetooth available, the method returns
                    // without notifying anyone. Otherwise the status is CLOSED, or stays N/A if
                    // the check throws BleNotAvailableException, and that text goes to every
                    // status watcher.
                    if(beaconManager.checkAvailability()){
                        return;
                    }else{
                        status = "CLOSED";
                    }
                } catch (BleNotAvailableException ble) {
                }
                final String statusdesc  = status;

                // Watchers are called off the UI thread, and invalid ones are removed through the
                // iterator during the walk.
                ThreadPool.executeBack(new Runnable() {
                    @Override
                    public void run() {
                        Iterator<LuaFunction> it = statuswatchers.iterator();
                        while(it.hasNext()){
                            LuaFunction watcher = it.next();
                            if(watcher.isValid()){
                                watcher.executeWithoutReturnValue(false, statusdesc);
                            }else{
                                it.remove();
                            }
                        }
                    }
                });
            }
        });


    }

    /**
     * The instanceof test fails only for null, so null returns false and any other function is
     * added. The same function can be added more than once.
     */
    public boolean addRangeWatcher(LuaFunction watcher){
        if(watcher instanceof LuaFunction) {
            watchers.add(watcher);
        }else{
            return false;
        }
        return true;
    }

    public boolean addStatusWatcher(LuaFunction watcher){
        if(watcher instanceof LuaFunction) {
            statuswatchers.add(watcher);
        }else{
            return false;
        }
        return true;
    }

    //RangeNotifier
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {

        // Each ranged beacon becomes a map of uuid, major, minor, distance, rssi and txpower. An
        // empty collection still calls the watchers, with an empty list.
        List list = new ArrayList();
        for (Beacon beacon: collection) {
            Map map = new HashMap();
            map.put("uuid",beacon.getId1().toUuidString());
            map.put("major",beacon.getId2().toInt());
            map.put("minor",beacon.getId3().toInt());
            map.put("distance",beacon.getDistance());
            map.put("rssi",beacon.getRssi());
            map.put("txpower",beacon.getTxPower());
            list.add(map);
        }
        Iterator<LuaFunction> it = watchers.iterator();
        while(it.hasNext()){
            LuaFunction watcher = it.next();
            if(watcher.isValid()){
                // Each valid watcher receives the region's first identifier as UUID text plus the
                // list, and invalid watchers are removed instead of called.
                watcher.executeWithoutReturnValue(region.getId1().toUuidString(),list);
            }else{
                it.remove();
            }
        }
    }

    //IService
    @Override
    public boolean singleton() {
        // Returning true lets a registry cache this one instance, so the watcher lists persist
        // across getService calls.
        return true;
    }


}
