/*
 * Exposes device facts and actions to Lua scripts. toLuaTable snapshots network, package, locale,
 * screen, user-agent and fingerprint-error constants into a table, and the other public and _LUA_
 * methods read or change the clipboard, sound, vibration, torch, status bar, orientation, fonts,
 * dialing, SMS, URLs, apps and fingerprint checks. setCurrentState must supply the Lua state
 * before toLuaTable runs, because toLuaTable resolves the global sandbox from that state and
 * caches it in globalSandbox, which the status-bar and permission methods then dereference. The
 * constructor fills clipManager and ua asynchronously on the UI thread, so early callers can see a
 * null clipboard manager or an empty agent.
 */
package com.hp.eos.android.service;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.WebView;

import com.pelroria.finger.FingerFragment;
import com.pelroria.finger.FingerprintIdentify;
import com.pelroria.finger.base.BaseFingerprint;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.SysInfo;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;
import com.hp.eos.luajava.LuaTableCompatibleState;
import com.hp.eos.luajava.PackedArray;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LUA_DeviceInfoService extends AbstractLuaTableCompatible implements IService, LuaTableCompatible, LuaTableCompatibleState {
    /**
     * Holds either the framework ClipboardManager or the android.text one, chosen by SDK level and
     * typed Object so both fit; it stays null until the constructor's UI task has run.
     */
    Object clipManager;
    private LuaState L;
    GlobalSandbox globalSandbox;
    /**
     * The current sound player; each playSoundFile call replaces it, and the completion and error
     * listeners release it and set it back to null.
     */
    MediaPlayer mp;
    /**
     * Opened lazily by _LUA_setFlashlight while the torch is on, and released when the torch is
     * turned off.
     */
    Camera camera;

    public LUA_DeviceInfoService() {
        // Both the clipboard lookup and the WebView creation are posted to the UI thread, since a
        // WebView must be built there, so the constructor returns before either finishes.
        CAPManager.runOnUiThread(new Runnable() {
            public void run() {
                // SDK 12 and above use the framework clipboard; older levels use the android.text
                // one.
                if (Build.VERSION.SDK_INT > 11) {
                    LUA_DeviceInfoService.this.clipManager = (ClipboardManager) CAPManager.getContext().getSystemService("clipboard");
                } else {
                    LUA_DeviceInfoService.this.clipManager = (android.text.ClipboardManager) CAPManager.getContext().getSystemService("clipboard");
                }
                // Reads the default browser user agent from a throwaway WebView. toLuaTable falls
                // back to the http.agent system property while this is still empty.
                LUA_DeviceInfoService.this.ua = new WebView(CAPManager.getContext()).getSettings().getUserAgentString();
            }
        });
    }

    public String getNetworkType() {
        NetworkInfo info = ((ConnectivityManager) CAPManager.getContext().getSystemService("connectivity")).getActiveNetworkInfo();
        // Empty string when there is no active network, otherwise the active network's type name,
        // such as WIFI or MOBILE.
        return info == null ? "" : info.getTypeName();
    }

    public String getPasteboardText() {
        String str = null;
        try {
            // Returns null, not an empty string, when the clipboard is empty, holds only empty
            // text, or the manager is not yet set. Any exception from the clipboard is swallowed
            // with the same result.
            if (this.clipManager instanceof ClipboardManager) {
                CharSequence string = ((ClipboardManager) this.clipManager).getText();
                if (!(string == null || "".equals(string.toString()))) {
                    str = string.toString();
                }
            } else if (this.clipManager instanceof android.text.ClipboardManager) {
                CharSequence string2 = ((android.text.ClipboardManager) this.clipManager).getText();
                if (!(string2 == null || "".equals(string2.toString()))) {
                    str = string2.toString();
                }
            }
        } catch (Exception e) {
        }
        return str;
    }

    public void setPasteboardText(final String text) {
        // The write is posted to the UI thread, so a read right after this call may still see the
        // old text.
        CAPManager.runOnUiThread(new Runnable() {
            public void run() {
                if (LUA_DeviceInfoService.this.clipManager instanceof ClipboardManager) {
                    ((ClipboardManager) LUA_DeviceInfoService.this.clipManager).setText(text);
                } else if (LUA_DeviceInfoService.this.clipManager instanceof android.text.ClipboardManager) {
                    ((android.text.ClipboardManager) LUA_DeviceInfoService.this.clipManager).setText(text);
                }
            }
        });
    }

    // Full physical screen height; falls back to the metrics height if reflection fails
    public int getScreentHeight() {
        Display display = CAPManager.getCurrentActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // The height reported by the display metrics is the fallback in every branch.
        int dpi = dm.heightPixels;
        // SDK 14 to 16 read the hidden getRawHeight through reflection. Below 14, the metrics
        // height is returned as is.
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
            try {
                return ((Integer) Display.class.getMethod("getRawHeight", new Class[0]).invoke(display, new Object[0])).intValue();
            } catch (Exception e) {
                return dpi;
            }
        } else if (Build.VERSION.SDK_INT < 17) {
            return dpi;
        } else {
            // SDK 17 and above fill a Point through getRealSize, again by reflection, and return
            // its y.
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", new Class[]{Point.class}).invoke(display, new Object[]{realSize});
                return realSize.y;
            } catch (Exception e2) {
                return dpi;
            }
        }
    }

    public LuaTable toLuaTable() {
        LuaTable data = new LuaTable();
        // Caches the global sandbox for the other methods. This requires setCurrentState to have
        // supplied the Lua state first.
        this.globalSandbox = OSUtils.getSandbox(this.L).getGlobalSandbox();
        // resolutionWidth and resolutionHeight come from the app window size, while realHeight
        // below is the full display height from getScreentHeight.
        ESize size = this.globalSandbox.deviceService.getAppWindowSize();
        Context context = CAPManager.getContext();
        try {
            data.map.put("networkType", getNetworkType());
            // If the package lookup fails, networkType has already been set, but both framework
            // entries are left out of the table.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            data.map.put("framework.name", pInfo.packageName);
            data.map.put("framework.version", pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // locale holds the system language code, while language is the sandbox's preferred
        // language, so the two can differ.
        data.map.put("locale", context.getResources().getConfiguration().locale.getLanguage());
        data.map.put("language", this.globalSandbox.preferredLanguage());
        data.map.put("macaddress", getLocalMacAddress(context));
        // identifier and uuid both carry the same device UUID from SysInfo.
        data.map.put("identifier", getMyUUID(context));
        data.map.put("os.name", "ANDROID");
        data.map.put("os.version", Build.VERSION.RELEASE);
        // retina is the string false, not a boolean, unlike the status-bar flags below.
        data.map.put("retina", "false");
        data.map.put("uuid", getMyUUID(context));
        data.map.put("type", "Mobile");
        data.map.put("model", Build.MODEL);
        data.map.put("modelId", Build.MODEL);
        data.map.put("manufacturer", Build.MANUFACTURER);
        data.map.put("resolutionHeight", size.height);
        data.map.put("resolutionWidth", size.width);
        // The WebView agent may still be empty if the constructor's UI task has not run yet.
        if (TextUtils.isEmpty(this.ua)) {
            this.ua = System.getProperty("http.agent");
        }
        // The configured HTTP user agent is appended after one space, so Lua sees the device agent
        // followed by the app's own.
        data.map.put("userAgent", this.ua + " " + this.globalSandbox.getConfig().getHttpUserAgent());
        data.map.put("realHeight", getScreentHeight());
        // These orientation values, 1 and 0, are the ones setScreenOrientation accepts.
        data.map.put("LANDSCAPE", LANDSCAPE);
        data.map.put("PORTRAIT", PORTRAIT);
        data.map.put("name", Build.MODEL);
        data.map.put("bundleidentifier", context.getPackageName());
        data.map.put("StatusBarStyleDefault", "style.default");
        data.map.put("StatusBarStyleLightContent", "style.lightcontent");
        // Status-bar style is reported as supported from SDK 23, and background color from SDK 21.
        data.map.put("statusBarStyleSupport", Build.VERSION.SDK_INT >= 23);
        data.map.put("statusBarBackgroundAvailable", Build.VERSION.SDK_INT >= 21);
        // Exports the fingerprint library's Auth_ constants so Lua code can refer to them by name.
        data.map.put("Auth_SystemCancel", FingerprintIdentify.Auth_SystemCancel);
        data.map.put("Auth_TouchIDLockout", FingerprintIdentify.Auth_TouchIDLockout);
        data.map.put("Auth_AppCancel", FingerprintIdentify.Auth_AppCancel);
        data.map.put("Auth_UserCancel", FingerprintIdentify.Auth_UserCancel);
        data.map.put("Auth_AuthenticationFailed", FingerprintIdentify.Auth_AuthenticationFailed);
        data.map.put("Auth_PasscodeNotSet", FingerprintIdentify.Auth_PasscodeNotSet);
        data.map.put("Auth_TouchIDNotEnrolled", FingerprintIdentify.Auth_TouchIDNotEnrolled);
        data.map.put("Auth_InvalidContext", FingerprintIdentify.Auth_InvalidContext);
        data.map.put("Auth_NotInteractive", FingerprintIdentify.Auth_NotInteractive);
        data.map.put("Auth_TouchIDNotAvailable", FingerprintIdentify.Auth_TouchIDNotAvailable);
        data.map.put("Auth_UserFallback", FingerprintIdentify.Auth_UserFallback);
        return data;
    }

    public void setCurrentState(LuaState L) {
        // Must run before toLuaTable, getTopPageSandbox and loadFont, which all resolve the
        // sandbox from this state.
        this.L = L;
    }

    public boolean singleton() {
        return true;
    }

    public void playSoundFile(String path) {
        try {
            // Stops and releases any previous player first, so only one sound plays at a time and
            // its native resources are freed.
            if (this.mp != null) {
                if (this.mp.isPlaying()) {
                    this.mp.stop();
                }
                this.mp.reset();
                this.mp.release();
                this.mp = null;
            }
            this.mp = new MediaPlayer();
            this.mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // Releases the finished player and clears the field. The null check skips this
                    // when the error path has already cleaned up.
                    if (LUA_DeviceInfoService.this.mp != null) {
                        if (LUA_DeviceInfoService.this.mp.isPlaying()) {
                            LUA_DeviceInfoService.this.mp.stop();
                        }
                        LUA_DeviceInfoService.this.mp.reset();
                        LUA_DeviceInfoService.this.mp.release();
                        LUA_DeviceInfoService.this.mp = null;
                    }
                }
            });
            this.mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    // Playback is started only from this listener, after preparation has
                    // succeeded.
                    LUA_DeviceInfoService.this.mp.start();
                }
            });
            this.mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (LUA_DeviceInfoService.this.mp != null) {
                        if (LUA_DeviceInfoService.this.mp.isPlaying()) {
                            LUA_DeviceInfoService.this.mp.stop();
                        }
                        LUA_DeviceInfoService.this.mp.reset();
                        LUA_DeviceInfoService.this.mp.release();
                        LUA_DeviceInfoService.this.mp = null;
                    }
                    // Returning false leaves the error unhandled, so MediaPlayer then calls the
                    // completion listener, whose null check finds the field already cleared.
                    return false;
                }
            });
            this.mp.setDataSource(path);
            // This prepare is synchronous. A bad path or unsupported file throws here or in
            // setDataSource, and the error is only logged; the unprepared player stays in the
            // field until the next call releases it.
            this.mp.prepare();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Vibrates for 100 milliseconds.
     */
    public void vibrate() {
        ((Vibrator) CAPManager.getCurrentActivity().getSystemService("vibrator")).vibrate(100);
    }

    public boolean _LUA_getWlan() {
        ConnectivityManager connectivityManager = (ConnectivityManager) CAPManager.getCurrentActivity().getSystemService("connectivity");
        // A missing connectivity service counts as no Wi-Fi.
        if (connectivityManager == null) {
            return false;
        }
        // The result is true only when Wi-Fi is connected, not merely available.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }
        return true;
    }

    public String _LUA_getBatteryLevel() {
        // Returns the static batteryLevel string. Nothing in this class writes it, and it starts
        // empty.
        return batteryLevel;
    }

    public void _LUA_setFlashlight(boolean isFlashliget) {
        // The flag is stored before any camera work, so it reflects the request even if
        // Camera.open or setParameters throws.
        flashlight = isFlashliget;
        // Example: true opens the camera if needed and sets torch mode. false sets the mode to
        // off, then releases the camera and clears the field, so a later true reopens it.
        if (this.camera == null) {
            this.camera = Camera.open();
        }
        Camera.Parameters parameter = this.camera.getParameters();
        if (flashlight) {
            parameter.setFlashMode("torch");
        } else {
            parameter.setFlashMode("off");
        }
        this.camera.setParameters(parameter);
        if (!flashlight) {
            this.camera.release();
            this.camera = null;
        }
    }

    public boolean _LUA_getFlashlight() {
        return flashlight;
    }

    public void _LUA_setStatusBarHidden(final boolean isStatusBarHidden) {
        CAPManager.runOnUiThread(new Runnable() {
            public void run() {
                // globalSandbox must already have been set by toLuaTable, as in the other
                // status-bar methods.
                LUA_DeviceInfoService.this.globalSandbox.deviceService.setStatusbarHidden(isStatusBarHidden);
            }
        });
    }

    public void _LUA_setNavigationBarHidden(final boolean isStatusBarHidden) {
        CAPManager.runOnUiThread(new Runnable() {
            public void run() {
                LUA_DeviceInfoService.this.globalSandbox.deviceService.setNavigationBarHidden(isStatusBarHidden);
            }
        });
    }

    public void _LUA_setStatusBarStyle(final String style) {
        CAPManager.runOnUiThread(new Runnable() {
            public void run() {
                LUA_DeviceInfoService.this.globalSandbox.deviceService.setStatusBarStyle(style);
            }
        });
    }

    public String _LUA_getStatusBarStyle() {
        return this.globalSandbox.deviceService.getStatusBarStyle();
    }

    public Object _LUA_getStatusBarHeight() {
        PageSandbox currentSandbox = getTopPageSandbox();
        // Without an action bar, the height is 0.
        if (!this.globalSandbox.hasActionBar()) {
            return Integer.valueOf(0);
        }
        // Boolean.valueOf treats any text other than true (ignoring case) as false, so a value
        // such as no disables the bar. A disabled or hidden bar gives 0 when the padding-top model
        // is on, and null otherwise.
        if ((currentSandbox.get("statusBarEnable") != null && !Boolean.valueOf(currentSandbox.get("statusBarEnable").toString()).booleanValue()) || this.globalSandbox.deviceService.getStatusbarHidden()) {
            if (CAPManager.isSupportPaddingTopModel) {
                return Integer.valueOf(0);
            }
            return null;
        }
        // Otherwise the system status-bar height is converted through the top page's app scale
        // into a reference length.
        return currentSandbox.getAppSandbox().scale.getRefLength(DeviceServiceImpl.getstatusBarHeight());
    }

    public PageSandbox getTopPageSandbox() {
        // The last page sandbox in the list is taken as the top one. An empty or missing list
        // gives null.
        List<PageSandbox> ps = OSUtils.getSandbox(this.L).getPageSandboxs();
        if (ps == null || ps.size() < 1) {
            return null;
        }
        return ps.get(ps.size() - 1);
    }

    public boolean _LUA_getStatusBarHidden() {
        return this.globalSandbox.deviceService.getStatusbarHidden();
    }

    public void _LUA_setStatusBarBackgroundColor(final Object color) {
        CAPManager.runOnUiThread(new Runnable() {
            public void run() {
                // The color is converted with alpha 1.0. -16777216 equals 0xFF000000, opaque black
                // as an ARGB int.
                LUA_DeviceInfoService.this.globalSandbox.deviceService.setStatusBarBackgroundColor(ColorUtils.getColorFromObject(color, 1.0f, -16777216));
            }
        });
    }

    /**
     * Both width methods return the PORTRAIT constant, 0.
     */
    public int getRightWidth() {
        return PORTRAIT;
    }

    public int getLeftWidth() {
        return PORTRAIT;
    }

    private String getMyUUID(Context context) {
        return SysInfo.getDeviceUUID(context);
    }

    public boolean isNetworkConnected(Context context) {
        // A null context or no active network yields false. Otherwise the result is the active
        // network's availability, which does not require it to be connected.
        if (context != null) {
            NetworkInfo mNetworkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    public void call(String numbers) {
        if (numbers != null) {
            // Strips dashes and spaces, so 555-0100 12 becomes 555010012. The DIAL intent only
            // opens the dialer with the number filled in.
            numbers = numbers.replace("-", "").replace(" ", "");
        }
        CAPManager.startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:" + numbers)));
    }

    public void sms(Object obj) {
        // Accepts either a Lua table as a Map or a JSON string with the same keys. Both message
        // and numbers must be present; otherwise nothing happens.
        if (obj instanceof Map) {
            Map<String, Object> map = (Map) obj;
            String message = (String) map.get("message");
            Object numbers = map.get("numbers");
            if (message != null && numbers != null) {
                // numbers is used through toString, so a value of any type is put into the smsto
                // URI as is.
                Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:" + numbers.toString()));
                intent.putExtra("sms_body", message);
                CAPManager.startActivity(intent);
            }
        } else if (obj instanceof String) {
            Map<String, Object> map2 = JSONUtil.toHashMap((String) obj);
            String message2 = (String) map2.get("message");
            Object numbers2 = map2.get("numbers");
            if (message2 != null && numbers2 != null) {
                Intent intent2 = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:" + numbers2.toString()));
                intent2.putExtra("sms_body", message2);
                CAPManager.startActivity(intent2);
            }
        }
    }

    public boolean canOpenURL(String url) {
        try {
            new URL(url);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean openURL(String url) {
        try {
            // Returns true once the VIEW intent has been started. An exception while starting it
            // gives false.
            CAPManager.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean hasApp(String appId) {
        PackageManager packageManager = CAPManager.getContext().getPackageManager();
        try {
            // An installed package counts only if it has a launcher intent.
            if (packageManager.getLaunchIntentForPackage(appId) != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean openApp(String appId) {
        if (appId != null && appId.indexOf("//") != -1) {
            try {
                CAPManager.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(appId)));
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        PackageManager packageManager = CAPManager.getContext().getPackageManager();
        try {
            Intent intent = packageManager.getLaunchIntentForPackage(appId);
            if (intent != null) {
                CAPManager.startActivity(intent);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public String getLocalMacAddress(Context context) {
        return "";
    }

    public boolean auth(String message, final LuaFunction callback) {
        // Returns false without showing anything when the device lacks fingerprint support or the
        // check throws.
        FingerFragment fragment = new FingerFragment();
        try {
            if (!fragment.isSupport(CAPManager.getCurrentActivity())) {
                return false;
            }
        } catch (Throwable ex) {
            return false;
        }
        // The callback gets true on success, or false and the error code on failure. auth itself
        // returns true as soon as the dialog is shown, before any result arrives.
        fragment.setmFragmentCallBack(new FingerFragment.Callback() {
            public void onSuccess() {
                if (callback != null) {
                    callback.executeWithoutReturnValue(true);
                }
            }

            public void onError(int error) {
                if (callback != null) {
                    callback.executeWithoutReturnValue(false, error);
                }
            }
        });
        fragment.setTv_msg(message);
        fragment.show(CAPManager.getCurrentActivity().getFragmentManager(), "fingerFragment");
        return true;
    }

    public PackedArray hasAuth() {
        int status = 0;
        try {
            FingerprintIdentify fingerprintIdentify = new FingerprintIdentify(CAPManager.getCurrentActivity(), new BaseFingerprint.FingerprintIdentifyExceptionListener() {
                public void onCatchException(Throwable exception) {
                }
            });
            // Status stays 0 if construction or the check throws. The result pairs whether status
            // equals 1 with the raw status, so a status of 1 gives true, 1, and 0 gives false, 0.
            status = fingerprintIdentify.isSupport();
        } catch (Throwable e) {
        }
        return new PackedArray(status == 1, status);
    }

    public void loadFont(String fontPath, String fontAlias) {
        // Removing the old alias first means a failed load leaves the alias unmapped, rather than
        // still pointing at the previous font.
        if (TYPE_FACES.get(fontAlias) != null) {
            TYPE_FACES.remove(fontAlias);
        }
        // Resolves the path through the sandbox. When that gives null, the raw path is passed to
        // Typeface instead.
        File f = OSUtils.getSandbox(this.L).resolveFile(fontPath);
        Typeface font = Typeface.createFromFile(f != null ? f.getAbsolutePath() : fontPath);
        if (font != null) {
            // TYPE_FACES is static, so the alias becomes visible to every instance.
            TYPE_FACES.put(fontAlias, font);
        }
    }

    public void unLoadFont(String fontAlias) {
        if (TYPE_FACES.get(fontAlias) != null) {
            TYPE_FACES.remove(fontAlias);
        }
    }

    public boolean setScreenOrientation(float v) {
        // 0 requests portrait and 1 landscape, matching the PORTRAIT and LANDSCAPE constants. Any
        // other value changes nothing and returns false.
        if (v == 0.0f) {
            CAPManager.getCurrentActivity().setRequestedOrientation(1);
            return true;
        } else if (v != 1.0f) {
            return false;
        } else {
            CAPManager.getCurrentActivity().setRequestedOrientation(0);
            return true;
        }
    }

    public List getDiskInfos() {
        return DeviceServiceImpl.getDiskInfos();
    }

    public boolean checkPermission(String permissionName) {
        // Only the names camera and audio map to Android permissions; any other name gives false.
        if ("camera".equals(permissionName)) {
            return PermissionHelper.hasSelfPermissions(this.globalSandbox.getContext(), "android.permission.CAMERA");
        } else if ("audio".equals(permissionName)) {
            return PermissionHelper.hasSelfPermissions(this.globalSandbox.getContext(), "android.permission.RECORD_AUDIO");
        } else {
            return false;
        }
    }

    public String _LUA_getNetworkStatus() {
        ConnectivityManager connectManager = (ConnectivityManager) CAPManager.getCurrentActivity().getSystemService("connectivity");
        // Network type 1 is Wi-Fi and type 0 is mobile.
        NetworkInfo wifiInfo = connectManager.getNetworkInfo(1);
        NetworkInfo wwanInfo = connectManager.getNetworkInfo(0);
        // When both infos are present and Wi-Fi is connected, the result is wifi whatever the
        // mobile state.
        if (wifiInfo != null && wwanInfo != null && wifiInfo.isConnected() && wwanInfo.isConnected()) {
            return WIFI;
        }
        if (wifiInfo != null && wwanInfo != null && wifiInfo.isConnected() && (!wwanInfo.isConnected())) {
            return WIFI;
        }
        // wwan is returned only when both infos exist, Wi-Fi is disconnected and mobile is
        // connected. Every other case, including a missing info, gives none.
        if (wifiInfo == null || wwanInfo == null || !(!wifiInfo.isConnected()) || !wwanInfo.isConnected()) {
            return NONE;
        }
        return WWAN;
    }

    public static final String NONE = "none";
    public static final int PORTRAIT = 0;
    public static final String UNKNOW = "unknow";
    public static final int LANDSCAPE = 1;
    public static final String WIFI = "wifi";
    public static final String WWAN = "wwan";
    /**
     * Static, so shared by all instances; this class only reads it.
     */
    public static String batteryLevel = "";
    /**
     * The last requested torch state, returned by _LUA_getFlashlight.
     */
    public boolean flashlight = false;
    String ua = "";
    /**
     * Alias-to-font registry shared across instances. loadFont fills it, and unLoadFont empties it
     * one alias at a time.
     */
    public static HashMap<String, Typeface> TYPE_FACES = new HashMap();
}
