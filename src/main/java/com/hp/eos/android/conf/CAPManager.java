/*
 * Holds the container's process-wide state in static fields and routes Android lifecycle callbacks
 * into it. initCAP stores the application context, then sets up beacon scanning and a connectivity
 * receiver. setCurrentActivity and onResume record the foreground activity, whose hashCode keys
 * the map of GlobalSandbox lists that add, remove, lookup and destroy work on. Foreground,
 * background and rotation events go to a snapshot of every registered sandbox, off the calling
 * thread. Permission results are matched to listeners queued per request code, and the remaining
 * helpers show dialogs and toasts and look up strings against the current activity or the
 * application context.
 */
package com.hp.eos.android.conf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.util.SimpleArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.widget.Toast;

import com.hp.eos.android.event.notification.BroadcastEvent;
import com.hp.eos.android.event.notification.HandleAppProcessesEvent;
import com.hp.eos.android.event.notification.WillRotateDirectionEvent;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.receiver.NetWorkStateReceiver;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.LUA_BeaconService;
import com.hp.eos.android.service.ShakeService;
import com.lanrerio.utils.CLog;
import com.hp.eos.android.utils.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

/**
 * 初始化等操作入口类
 */
public class CAPManager {

    public static String  TAG  = "CAPManager";
    /**
     * Created only when initBeacon's Bluetooth availability check returns true; it is kept in a
     * static field and not read elsewhere here.
     */
    protected static BackgroundPowerSaver mBackgroundPowerSaver;
    /**
     * Set by initBeacon; didEnterRegion uses it without a null check, so initBeacon has to run
     * before any region callback.
     */
    private static BeaconManager mBeaconManager;
    public static Context                 appContext;
    /**
     * Activity last passed to setCurrentActivity. Its hashCode selects the sandbox list, so add,
     * remove and lookup act on whichever activity was resumed last; a full destroy sets it back to
     * null.
     */
    public static Activity                currentActivity;
    /**
     * Built by setDefaultConfig; getDefaultConfig throws while this is still null.
     */
    public static SystemConfig            DEFAULT_CONFIG;
    /**
     * Larger side of the real display in pixels, refreshed on every setCurrentActivity through
     * getHasVirtualKey; stays 0 if that measurement failed.
     */
    public static  int mScreenHeight;
    public  static boolean isSupportPaddingTopModel = true;

    public static boolean isIsHiddenNav() {
        return isHiddenNav;
    }

    public static void setIsHiddenNav(boolean isHiddenNav) {
        CAPManager.isHiddenNav = isHiddenNav;
    }

    /**
     * Plain flag read and written through isIsHiddenNav and setIsHiddenNav; nothing in this class
     * acts on it.
     */
    public static boolean isHiddenNav;


    /**
     * Maps an activity hashCode to that activity's sandboxes, newest at index 0. Writers and the
     * dispatch snapshot hold this map's monitor; getLastGlobalSandbox and didEnterRegion read it
     * without the lock.
     */
    public static HashMap<Integer, ArrayList<GlobalSandbox>> ALL_GLOBALSANDBOX = new HashMap<>(1);

    /**
     * Request code to listeners keyed 0, 1, 2 in order of registration; the whole entry is dropped
     * once a result for that code arrives.
     */
    public static SimpleArrayMap<Integer, SparseArray<PermissionHelper.PermissionHelperListener>> PERMISS_LISTENERS
            = new SimpleArrayMap<>();

    /**
     * Non-null only while a receiver is registered on appContext; initNetWorkListener checks it to
     * register once, and destroy clears it after unregistering.
     */
    static NetWorkStateReceiver netWorkStateReceiver;

    /**
     * Created lazily in onResume and stopped only by a full destroy.
     */
    private static ShakeService shakeService;

    //实例化CAP
    public static void initCAP(Context appContext) throws InitializeException {
        // Must be stored before the next two calls, because initNetWorkListener registers its
        // receiver on this static field rather than on the argument.
        CAPManager.appContext = appContext;
        initBeacon(appContext);
        initNetWorkListener();
    }

    public static void initBeacon(Context appContext) {
        mBeaconManager = BeaconManager.getInstanceForApplication(appContext);
        // Any exception from the availability check or the parser setup is printed and swallowed,
        // leaving mBeaconManager set but without the added parser.
        try {
            boolean isBlutoothEnable = BeaconManager.getInstanceForApplication(appContext).checkAvailability();
            if (isBlutoothEnable) {
                mBackgroundPowerSaver = new BackgroundPowerSaver(appContext);
                mBeaconManager.getBeaconParsers().add(
                        new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            }
        } catch (Exception e){
            e.printStackTrace();
        }

   }

   public static BeaconManager getmBeaconManager(){
       return mBeaconManager;
   }

   /**
    * Starts ranging in the entered region, then walks every sandbox list and calls
    * setRangeNotifier once per non-null sandbox with that sandbox's "beacon" service cast to
    * LUA_BeaconService. A RemoteException from starting ranging is only logged.
    */
   public static void didEnterRegion(Region region){
       try  {
           Log.d(TAG, "entered region.  starting ranging"+ region);
           mBeaconManager.startRangingBeaconsInRegion(region);
           for(Map.Entry<Integer, ArrayList<GlobalSandbox>> entry : ALL_GLOBALSANDBOX.entrySet()) {
               for (GlobalSandbox globalSandbox : entry.getValue()) {
                   if (globalSandbox != null)
                    mBeaconManager.setRangeNotifier((LUA_BeaconService) globalSandbox.getESRegistry().getService("beacon"));
               }
           }
       }
        catch(RemoteException e){
            Log.e(TAG, "Cannot start ranging");
       }
   }

    public static Context getContext() {
       return CAPManager.appContext;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The new activity's display is measured before it becomes current; getHasVirtualKey casts its
     * argument to Activity.
     */
    public static void setCurrentActivity(Activity currentActivity) {
        mScreenHeight = getHasVirtualKey(currentActivity);
        CAPManager.currentActivity = currentActivity;
    }

    public static void setDefaultConfig(CAPContainerOption option ) {
        DEFAULT_CONFIG = new SystemConfig(option);
    }

    /**
     * Throws instead of returning null, so callers fail at once when setDefaultConfig was never
     * called.
     */
    public static SystemConfig getDefaultConfig() throws ConfigurationException {
        if (null == DEFAULT_CONFIG) {
            throw new ConfigurationException("option config error");
        }
        return DEFAULT_CONFIG;
    }

    //管理GlobalSandbox
    public static void addGlobalSandbox(GlobalSandbox sandbox) {

        synchronized (ALL_GLOBALSANDBOX) {
            // Keyed by the current activity, so currentActivity must already be set or this throws
            // NullPointerException; the list is created on first use.
            ArrayList<GlobalSandbox> globalSandboxes = ALL_GLOBALSANDBOX.get(currentActivity.hashCode());
            if (globalSandboxes == null) {
                globalSandboxes = new ArrayList<GlobalSandbox>();
                ALL_GLOBALSANDBOX.put(currentActivity.hashCode(), globalSandboxes);
            }
            // Inserting at index 0 keeps the newest sandbox first, which is what
            // getLastGlobalSandbox returns.
            globalSandboxes.add(0, sandbox);
        }
    }

    /**
     * Only the current activity's list is searched. release() runs whenever that list exists, even
     * if the sandbox was not in it, and nothing happens when the activity has no list.
     */
    public static void removeGlobalSandbox(GlobalSandbox sandbox) {
        if (null == currentActivity) {
            //CAP is destroy
            return;
        }
        synchronized (ALL_GLOBALSANDBOX) {
            ArrayList<GlobalSandbox> globalSandboxes = ALL_GLOBALSANDBOX.get(currentActivity.hashCode());
            if (globalSandboxes != null) {
                globalSandboxes.remove(sandbox);
                sandbox.release();
            }
        }
    }

    /**
     * Newest sandbox of the current activity, or null when there is no activity or its list is
     * missing or empty.
     */
    public static GlobalSandbox getLastGlobalSandbox() {
        if (null == currentActivity) {
            //CAP is destroy
            return null;
        }
        ArrayList<GlobalSandbox> globalSandboxes = ALL_GLOBALSANDBOX.get(currentActivity.hashCode());
        if (globalSandboxes != null && globalSandboxes.size() > 0) {
            return globalSandboxes.get(0);
        } else {

            return null;
        }
    }

    /**
     * Order matters: the activity is recorded first so that getLastGlobalSandbox looks under the
     * resumed activity's key. Afterwards the newest sandbox restores its status bar model,
     * "OnForeground" is broadcast, and the shake service is recreated when absent or when its
     * static listener has been cleared.
     */
    public static void onResume(Activity current) {
        setCurrentActivity(current);
        if (getLastGlobalSandbox() != null && getLastGlobalSandbox().deviceService != null) {
            getLastGlobalSandbox().deviceService.resumeStatusBarModel();
        }

        OnForegroundOrBackgroundEvent("OnForeground");

        if (null == shakeService || null == ShakeService.mShakeListener) {
            shakeService = new ShakeService(current);
        }

    }

    /**
     * Registers a CONNECTIVITY_ACTION receiver on appContext at most once; later calls do nothing
     * until destroy clears the field. appContext must be set first.
     */
    public static void initNetWorkListener() {
        if (netWorkStateReceiver == null) {
            netWorkStateReceiver = new NetWorkStateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            appContext.registerReceiver(netWorkStateReceiver, intentFilter);

        }


    }

    /**
     * "OnBackground" is sent only when no process named after the package is foreground, so
     * stopping one activity while another activity of the app comes forward sends nothing.
     */
    public static void onStop() {
        if (!isAppOnForeground()) {
            CLog.d(TAG, "The app is on background...");
            OnForegroundOrBackgroundEvent("OnBackground");
        }
    }

    /**
     * 权限请求回调，单一权限请求用这个就ok
     */
    public static void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only the first result decides the outcome: missing results or -1 (denied) fire failure
        // callbacks, 0 (granted) fires success. For example {0, -1} counts as success. Either way
        // the listeners are removed, so each registration is called at most once.
        if (grantResults == null || grantResults.length == 0 || -1 == grantResults[0]) {
            SparseArray<PermissionHelper.PermissionHelperListener> permissionHelperListeners = PERMISS_LISTENERS.get(requestCode);
            if (permissionHelperListeners != null) {
                int length = permissionHelperListeners.size();
                for (int i = 0; i < length; i++) {
                    // Keys run 0 to size-1 because addPermissListener uses the current size as the
                    // next key and entries are only removed by clear, so get(i) reaches every
                    // listener.
                    permissionHelperListeners.get(i).getPermissionFail(requestCode);
                }
                permissionHelperListeners.clear();
                PERMISS_LISTENERS.remove(requestCode);
            }
        } else if (0 == grantResults[0]) {
            SparseArray<PermissionHelper.PermissionHelperListener> permissionHelperListeners = PERMISS_LISTENERS.get(requestCode);
            if (null != permissionHelperListeners) {
                int length = permissionHelperListeners.size();
                for (int i = 0; i < length; i++) {
                    permissionHelperListeners.get(i).getPermissionSuccess(requestCode);
                }

                permissionHelperListeners.clear();
                PERMISS_LISTENERS.remove(requestCode);
            }
        }
    }

    /**
     * Listeners for the same request code accumulate: the first gets key 0, the second key 1, and
     * all are called for one result.
     */
    public static void addPermissListener(int request,PermissionHelper.PermissionHelperListener permissionHelperListener) {
        SparseArray<PermissionHelper.PermissionHelperListener> permissionHelperListeners = PERMISS_LISTENERS.get(request);

        if (permissionHelperListeners == null) {
            permissionHelperListeners = new SparseArray<>();
            PERMISS_LISTENERS.put(request,permissionHelperListeners);
        }

        permissionHelperListeners.put(permissionHelperListeners.size(),permissionHelperListener);
    }

    public static void destroy() {

        // The receiver is unregistered in both destroy modes below, not only on full shutdown.
        if(null != netWorkStateReceiver && null != appContext){
            appContext.unregisterReceiver(netWorkStateReceiver);
            netWorkStateReceiver = null;
        }
        synchronized (ALL_GLOBALSANDBOX) {
            // With at most one activity registered this is a full shutdown: every sandbox is
            // destroyed, the shake service stops, both maps are emptied and currentActivity is
            // cleared. Each list is copied before iterating so the loop does not see changes made
            // to it while sandboxes are destroyed.
            if (ALL_GLOBALSANDBOX.size() <= 1) {
                Iterator<Map.Entry<Integer, ArrayList<GlobalSandbox>>> iterator = ALL_GLOBALSANDBOX.entrySet().iterator();

                Map.Entry<Integer, ArrayList<GlobalSandbox>> entry;
                ArrayList<GlobalSandbox> values;
                while (iterator.hasNext()) {
                    entry = iterator.next();
                    values = entry.getValue();
                    for (GlobalSandbox sandbox : new ArrayList<GlobalSandbox>(values)) {
                        sandbox.destroy();
                    }
                    entry.getValue().clear();
                }
                if (null != shakeService) {
                    shakeService.stop();
                    shakeService = null;
                }
                ALL_GLOBALSANDBOX.clear();
                PERMISS_LISTENERS.clear();
                currentActivity = null;
            } else {
                // With several activities registered only the current activity's sandboxes are
                // destroyed and its key removed; other activities, the shake service and pending
                // permission listeners stay.
                if (currentActivity != null) {
                    int key = currentActivity.hashCode();
                    ArrayList<GlobalSandbox> globalSandboxes = ALL_GLOBALSANDBOX.get(key);
                    if (globalSandboxes != null) {
                        for (GlobalSandbox sandbox : new ArrayList<GlobalSandbox>(globalSandboxes)) {
                            if (sandbox != null) {
                                sandbox.destroy();
                            }
                        }
                        globalSandboxes.clear();
                    }
                    ALL_GLOBALSANDBOX.remove(key);
                }
            }
        }
    }

    /**
     * Landscape dispatches "left" and portrait dispatches "portrait"; other orientation values
     * send nothing. Each dispatch runs on a new thread so the callback returns at once.
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            new Thread() {
                @Override
                public void run() {
                    WillRotateDirectionEvent willRotateDirectionEvent = new WillRotateDirectionEvent("left");
                    dispatchEvent(willRotateDirectionEvent);
                }
            }.start();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            new Thread() {
                @Override
                public void run() {
                    WillRotateDirectionEvent willRotateDirectionEvent = new WillRotateDirectionEvent("portrait");
                    dispatchEvent(willRotateDirectionEvent);
                }
            }.start();
        }
    }

    /**
     * The key becomes the event payload; this class sends "OnForeground" from onResume and
     * "OnBackground" from onStop.
     */
    public static void OnForegroundOrBackgroundEvent(String key) {
        HandleAppProcessesEvent appForegroundEvent = new HandleAppProcessesEvent(key);
        sendEvent(appForegroundEvent);
    }

    /**
     * Queued with ThreadPool.executeBack, so sandboxes receive the event asynchronously and after
     * the caller has returned.
     */
    public static void sendEvent(final BroadcastEvent event) {
        ThreadPool.executeBack( new Runnable() {
            @Override
            public void run() {
                dispatchEvent(event);
            }
        });
    }

    /**
     * The map lock is held only while copying, so sandbox handlers run without holding it;
     * sandboxes added after the copy miss this event.
     */
    private static void dispatchEvent(BroadcastEvent event) {
        ArrayList<GlobalSandbox> snapshot = new ArrayList<GlobalSandbox>();
        synchronized (ALL_GLOBALSANDBOX) {
            for (ArrayList<GlobalSandbox> values : ALL_GLOBALSANDBOX.values()) {
                snapshot.addAll(values);
            }
        }
        for (GlobalSandbox sandbox : snapshot) {
            if (sandbox != null ) {
                sandbox.dispatchEvent(event);
            }
        }
    }

    /**
     * Returns false without a context or a process list. Only a process whose name equals the
     * package name exactly and whose importance is IMPORTANCE_FOREGROUND counts, so processes
     * named with a ":suffix" are ignored.
     */
    public static boolean isAppOnForeground() {
        if (null == appContext) {
            return false;
        }

        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = appContext.getPackageName();
        List<RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (null == appProcesses)
            return false;

        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMainThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    /**
     * Posted through runOnUiThread; when called off the main thread with no current activity the
     * dialog is never shown. Exceptions from show() are printed and swallowed.
     */
    public static void alert(final String title, final String message, final String btnCancel) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(CAPManager.getCurrentActivity());
                // setCancelable(false) stays on the builder, so the dialog built by show() below
                // cannot be dismissed except by its button.
                dialog.setCancelable(false).create();
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setPositiveButton(btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 把runnable放在rootActivity中运行，如果当前线程是UI线程，则直接执行.不能一直放在UI中执行，因为长时间运行需放在后台。
     *
     * @return true：代表在UI线程中运行，不需要再次runOnUiThread
     */
    public static boolean runOnUiThread(final Runnable runnable) {
        // A null runnable is reported as already run, so callers take the on-UI-thread path.
        if (null == runnable) {
            return true;
        }
        // On the main thread the runnable runs inline and true is returned; exceptions it throws
        // are logged and swallowed rather than propagated.
        if (isMainThread()) {
            try {
                runnable.run();
            } catch (Exception e) {
                String error = "isMainThread runOnUiThread " + e.toString();
                Log.e(TAG, error);
                e.printStackTrace();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(baos);
                e.printStackTrace(ps);
            }
            return true;
        } else {
            // Off the main thread the runnable is posted to the current activity and false is
            // returned; without a context or activity it is dropped, yet false is still returned.
            if (getContext() != null && getCurrentActivity() != null) {
                getCurrentActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            runnable.run();
                        } catch (Exception e) {
                            String error = "rootActivity runOnUiThread " + e.toString();
                            Log.e(TAG, error);
                            e.printStackTrace();

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            PrintStream ps = new PrintStream(baos);
                            e.printStackTrace(ps);
                        }
                    }
                });
            }
            return false;
        }
    }

    /**
     * Throws NullPointerException when no activity is current.
     */
    public static void startActivity(Intent intent) {
        CAPManager.getCurrentActivity().startActivity(intent);
    }

    public static Resources getResources() {
        return appContext.getResources();
    }

    /**
     * getIdentifier returns 0 for a name that is not a string resource of the app's package, and
     * "" is returned in that case instead of throwing.
     */
    public static String getString(String strName) {
        int id = getResources().getIdentifier(strName, "string", appContext.getPackageName());

        if (id == 0) {
            return "";
        } else {
            return appContext.getString(id);
        }
    }

    /**
     * The text is resolved through appContext but the toast is shown on the current activity;
     * without an activity nothing happens.
     */
    public static void showToast(int message_id) {
        if (getCurrentActivity() == null) {
            return;
        }
        String message = appContext.getString(message_id);
        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * The button label is looked up by name and falls back to "" when missing; pressing it calls
     * the listener with a null view.
     */
    public static void showDialog(final android.view.View.OnClickListener listener, int message_id) {

        if (getCurrentActivity() == null) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getCurrentActivity());
        dialog.setCancelable(false).create();
        dialog.setTitle("Error");// 标题
        dialog.setMessage(appContext.getString(message_id));
        dialog.setPositiveButton(CAPManager.getString("runtime_error_alert_lable_sure"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onClick(null);
            }
        });
        dialog.show();
    }


    /**
     * Same dialog as the resource-id variant, but with the message text given directly.
     */
    public static void showDialog(final android.view.View.OnClickListener listener, String message) {

        if (getCurrentActivity() == null) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getCurrentActivity());
        dialog.setCancelable(false).create();
        dialog.setTitle("Error");// 标题
        dialog.setMessage(message);
        dialog.setPositiveButton(CAPManager.getString("runtime_error_alert_lable_sure"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onClick(null);
            }
        });
        dialog.show();
    }
    /**
     * Unlike the one-argument getString there is no check for id 0, so an unknown name reaches
     * appContext.getString(0, ...), which throws Resources.NotFoundException.
     */
    public static String getString(String strName, Object[] objects) {
        int id = getResources().getIdentifier(strName, "string", appContext.getPackageName());

        return appContext.getString(id, objects);

    }

    /**
     * bitmap缓存大小
     */
    public static int getBitmapCacheSize() {
        //获取系统分配给每个应用程序的内存，以M为单位
        int memClass = ((ActivityManager) CAPManager.getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        //使用其中的2/3
        return memClass * 2 / 3 * 1024 * 1024;
    }

    public static int getScreenHeight() {
        return mScreenHeight;
    }

    /**
     * Measures the real display, including any navigation bar area. API 17 and later call
     * getRealMetrics directly; older versions reach it by reflection, and any failure leaves the
     * result 0. The context must be an Activity or the cast throws.
     */
    public static int getHasVirtualKey(Context context) {
        int hasHeight = 0;
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();

        try {
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealMetrics(dm);
            } else {
                @SuppressWarnings("rawtypes")
                Class c = Class.forName("android.view.Display");
                Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
                method.invoke(display, dm);
            }

            // Takes the larger side, so the value does not depend on orientation: a 1080x2340
            // display gives 2340 in both portrait and landscape.
            hasHeight = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasHeight;
    }

}
