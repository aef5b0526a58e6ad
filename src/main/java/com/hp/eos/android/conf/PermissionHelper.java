/*
 * Resolves a numeric permission type to one concrete Android permission through two static maps,
 * then checks it for an Activity, a support-library Fragment or a framework Fragment. If the
 * permission is already granted, the listener's success callback runs at once. Otherwise a system
 * permission request is issued and the listener is handed to CAPManager under the request code.
 * The two checkPermission overloads differ only in whether the caller supplies that code or it is
 * drawn at random. A separate static path, hasSelfPermissions, checks several permission names
 * against a Context and skips names that MIN_SDK_PERMISSIONS marks as absent on the running API
 * level.
 */
package com.hp.eos.android.conf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v4.util.SimpleArrayMap;

/**
 * 请求权限辅助类
 */
public class PermissionHelper {
    public static final String TAG = "P";
    /**
     * Each constant is a key of permission_group and is the value callers pass as permissionType
     * to checkPermission.
     */
    public static final Integer
            STORAGE = 0x51,      //存储空间
            LOCATION = 0x52,     //位置信息
            CAMERA = 0x53,       //照相
            CONTACTS = 0x54,     //联系人
            MICROPHONE = 0x55,   //麦克风
            PHONE = 0x56,        //电话
            SENSORS = 0x57,      //传感器
            SMS = 0x58,          //短信息
            CALENDAR = 0x59;     //日历

    /**
     * First step of the lookup chain: permissionType to permission-group name.
     */
    public static SimpleArrayMap<Integer, String> permission_group = new SimpleArrayMap<Integer, String>();

    /**
     * Second step: group name to the single permission that is actually requested for that group,
     * e.g. LOCATION gives ACCESS_FINE_LOCATION. No other member of a group is ever asked for.
     */
    public static SimpleArrayMap<String, String> permissions = new SimpleArrayMap<String, String>();

    static {
        permission_group.put(STORAGE, "android.permission-group.STORAGE");
        permission_group.put(LOCATION, "android.permission-group.LOCATION");
        permission_group.put(CAMERA, "android.permission-group.CAMERA");
        permission_group.put(CONTACTS, "android.permission-group.CONTACTS");
        permission_group.put(MICROPHONE, "android.permission-group.MICROPHONE");
        permission_group.put(PHONE, "android.permission-group.PHONE");
        permission_group.put(SENSORS, "android.permission-group.SENSORS");
        permission_group.put(SMS, "android.permission-group.SMS");
        permission_group.put(CALENDAR, "android.permission-group.CALENDAR");

        permissions.put("android.permission-group.STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.put("android.permission-group.LOCATION", "android.permission.ACCESS_FINE_LOCATION");
        permissions.put("android.permission-group.CAMERA", "android.permission.CAMERA");
        permissions.put("android.permission-group.CONTACTS", "android.permission.READ_CONTACTS");
        permissions.put("android.permission-group.MICROPHONE", "android.permission.RECORD_AUDIO");
        permissions.put("android.permission-group.PHONE", "android.permission.READ_PHONE_STATE");
        permissions.put("android.permission-group.SENSORS", "android.permission.BODY_SENSORS");
        permissions.put("android.permission-group.SMS", "android.permission.READ_SMS");
        permissions.put("android.permission-group.CALENDAR", "android.permission.READ_CALENDAR");
    }


    /**
     * When the permission is already granted, getPermissionSuccess is called synchronously from
     * inside checkPermission. Otherwise the listener is only stored with CAPManager, and nothing
     * in this class calls it later.
     */
    public interface PermissionHelperListener {
        public void getPermissionSuccess(int requestCode);

        public void getPermissionFail(int requestCode);
    }

    /**
     * 判断并请求权限，请求码随机生成
     *
     * @param obj
     * @param listener
     * @param permissionType
     */
    public void checkPermission(Object obj, PermissionHelperListener listener, int permissionType)
    {
        // Math.random() is in [0,1), so the code falls in 100..199 after truncation; for example
        // 0.437 gives 143.7, which becomes 143.
        int requestCode = (int) (100 + Math.random() * 100);
        // Types are tested in this order. An obj that matches none of the three branches gets no
        // request and no callback.
        if (obj instanceof Activity) {
            Activity _this = (Activity) obj;
            // Two map lookups yield the permission name; for example CAMERA (0x53) gives
            // "android.permission-group.CAMERA", which gives "android.permission.CAMERA".
            if (ActivityCompat.checkSelfPermission(_this, permissions.get(permission_group.get(permissionType))) != PackageManager.PERMISSION_GRANTED) {
                // The grant result for this request goes to the Activity's
                // onRequestPermissionsResult with the same requestCode, which is the key the
                // listener is stored under next.
                ActivityCompat.requestPermissions(_this, new String[]{permissions.get(permission_group.get(permissionType))}, requestCode);
                //将请求放入列表
                CAPManager.addPermissListener(requestCode, listener);
            } else {
                // On the already-granted path the listener is never registered with CAPManager,
                // and it receives the generated code.
                listener.getPermissionSuccess(requestCode);
            }
        } else if (obj instanceof Fragment) {
            //如果是V4的Fragment
            Fragment fragment = (Fragment) obj;
            // The check needs a Context, so it uses the host Activity. The request goes through
            // the fragment itself so that the fragment receives the result callback.
            if (ActivityCompat.checkSelfPermission(fragment.getActivity(), permissions.get(permission_group.get(permissionType))) != PackageManager.PERMISSION_GRANTED) {
                fragment.requestPermissions(new String[]{permissions.get(permission_group.get(permissionType))}, requestCode);
                CAPManager.addPermissListener(requestCode, listener);
            } else {
                listener.getPermissionSuccess(requestCode);
            }
        } else if (obj instanceof android.app.Fragment) {
            android.app.Fragment fragment = (android.app.Fragment) obj;
            final Activity activity = fragment.getActivity();
            // Runtime permissions and android.app.Fragment.requestPermissions exist only from API
            // 23. Below that, permissions are granted at install time.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(activity, permissions.get(permission_group.get(permissionType))) != PackageManager.PERMISSION_GRANTED) {
                    fragment.requestPermissions(new String[]{permissions.get(permission_group.get(permissionType))}, requestCode);
                    CAPManager.addPermissListener(requestCode, listener);
                } else {
                    listener.getPermissionSuccess(requestCode);
                }
            } else {
                // On API levels below 23, success is reported without any check.
                listener.getPermissionSuccess(requestCode);
            }
        }
    }

    /**
     * 判断 并请求权限
     *
     * @param obj
     * @param listener
     * @param permissionType
     * @param requestCode
     */
    public void checkPermission(Object obj, PermissionHelperListener listener, int permissionType, int requestCode) {
        // Same flow as the random-code overload, but the caller chooses requestCode and so can
        // match it in its own result handling.
        if (obj instanceof Activity) {
            Activity _this = (Activity) obj;
            if (ActivityCompat.checkSelfPermission(_this, permissions.get(permission_group.get(permissionType))) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(_this, new String[]{permissions.get(permission_group.get(permissionType))}, requestCode);
                //将请求放入列表
                CAPManager.addPermissListener(requestCode, listener);
            } else {
                listener.getPermissionSuccess(requestCode);
            }
        } else if (obj instanceof Fragment) {
            //如果是V4的Fragment
            Fragment fragment = (Fragment) obj;
            if (ActivityCompat.checkSelfPermission(fragment.getActivity(), permissions.get(permission_group.get(permissionType))) != PackageManager.PERMISSION_GRANTED) {
                fragment.requestPermissions(new String[]{permissions.get(permission_group.get(permissionType))}, requestCode);
                CAPManager.addPermissListener(requestCode, listener);
            } else {
                listener.getPermissionSuccess(requestCode);
            }
        } else if (obj instanceof android.app.Fragment) {
            android.app.Fragment fragment = (android.app.Fragment) obj;
            final Activity activity = fragment.getActivity();
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(activity, permissions.get(permission_group.get(permissionType))) != PackageManager.PERMISSION_GRANTED) {
                    fragment.requestPermissions(new String[]{permissions.get(permission_group.get(permissionType))}, requestCode);
                    CAPManager.addPermissListener(requestCode, listener);
                } else {
                    listener.getPermissionSuccess(requestCode);
                }
            } else {
                listener.getPermissionSuccess(requestCode);
            }
        }
    }


    /**
     * Maps a permission name to the lowest API level on which it exists. Names that are not listed
     * are treated as existing on every level.
     */
    private static final SimpleArrayMap<String, Integer> MIN_SDK_PERMISSIONS;

    static {
        MIN_SDK_PERMISSIONS = new SimpleArrayMap<String, Integer>(8);
        MIN_SDK_PERMISSIONS.put("com.android.voicemail.permission.ADD_VOICEMAIL", 14);
        MIN_SDK_PERMISSIONS.put("android.permission.BODY_SENSORS", 20);
        MIN_SDK_PERMISSIONS.put("android.permission.READ_CALL_LOG", 16);
        MIN_SDK_PERMISSIONS.put("android.permission.WRITE_EXTERNAL_STORAGE", 16);
        MIN_SDK_PERMISSIONS.put("android.permission.USE_SIP", 9);
        MIN_SDK_PERMISSIONS.put("android.permission.WRITE_CALL_LOG", 16);
        MIN_SDK_PERMISSIONS.put("android.permission.SYSTEM_ALERT_WINDOW", 23);
        MIN_SDK_PERMISSIONS.put("android.permission.WRITE_SETTINGS", 23);
    }

    /**
     * Example: BODY_SENSORS maps to 20, so on API 19 this returns false. A name that is not in the
     * map gives null and returns true.
     */
    private static boolean permissionExists(String permission) {
        Integer minVersion = MIN_SDK_PERMISSIONS.get(permission);
        return minVersion == null || Build.VERSION.SDK_INT >= minVersion.intValue();
    }

    /**
     * Returns true for an empty argument list and false at the first permission that exists on
     * this API level but is not granted. Inside this method, the varargs parameter hides the
     * static map of the same name.
     */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        String[] perms = permissions;
        int count = permissions.length;

        for (int i = 0; i < count; ++i) {
            String perm = perms[i];
            if (permissionExists(perm) && !hasSelfPermission(context, perm)) {
                return false;
            }
        }

        return true;
    }


    /**
     * PermissionChecker compares against PERMISSION_GRANTED, so a denial through app-ops also
     * counts as not granted. Any RuntimeException thrown by the check is treated as not granted.
     */
    private static boolean hasSelfPermission(Context context, String permission) {
        try {
            return PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
