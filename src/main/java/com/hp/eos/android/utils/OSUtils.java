/*
 * Static helpers shared across the runtime: boolean coercion, dotted-version comparison,
 * dp-to-pixel conversion, URL cache keys, dispatch of Lua callbacks to a page sandbox, reading the
 * app sandbox from a Lua state, a user-agent string, and bringing the app's task to the
 * foreground. The methods keep no state of their own.
 */
package com.hp.eos.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;

import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class OSUtils {
    /**
     * Only the string "true", in any case, or Boolean.TRUE gives true. Null and every other type
     * give false.
     */
    public static boolean getBooleanFromObject(Object obj) {
        if (obj instanceof String) {
            return ((String) obj).equalsIgnoreCase("true");
        } else if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        return false;
    }

    /**
     * Returns 1, -1 or 0. Parts split on "." or "-" are compared numerically, so "1.2.10" beats
     * "1.2.9". When all shared parts match, the version with more parts wins, so "1.2" is below
     * "1.2.0". A part that is not an integer throws NumberFormatException.
     */
    public static int compareVersion(String v1, String v2) {
        String[] a1 = v1.split("\\.|\\-");
        String[] a2 = v2.split("\\.|\\-");
        int len = Math.min(a1.length, a2.length);
        for (int i = 0; i < len; i++) {
            String e1 = a1[i];
            String e2 = a2[i];

            int versionNo1 = Integer.parseInt(e1);
            int versionNo2 = Integer.parseInt(e2);
            if (versionNo1 > versionNo2) {
                return 1;
            }
            if (versionNo1 < versionNo2) {
                return -1;
            }
        }

        if (a1.length > a2.length) {
            return 1;
        }
        if (a1.length < a2.length) {
            return -1;
        }

        return 0;
    }

    /**
     * Scales by densityDpi/160 and truncates toward zero. At 480 dpi, 10 dp gives 30 pixels.
     */
    public static int dip2pix(float dpi) {
        Context context = CAPManager.getContext();
        int density = (int) (context.getResources().getDisplayMetrics().densityDpi / 160f * dpi);
        return density;
    }

    /**
     * Strips the secure code and the session id from the URL, then trims it. URLs that differ only
     * in those tokens therefore share the same 32-character hex MD5 key.
     */
    public static String getHash(String url, GlobalSandbox globalSandbox) {
        String secureCode = globalSandbox.getSecureCode();
        if (secureCode != null) {
            url = url.replace(secureCode, "");
        }

        String sessionId = globalSandbox.getSessionId();
        if (sessionId != null) {
            url = url.replace(sessionId, "");
        }

        url = url.trim();
        return new String(Hex.encodeHex(DigestUtils.md5(url)));
    }

    /**
     * A LuaFunction runs with the params. A String is run as a Lua chunk, and the params are not
     * passed. Null and other types do nothing.
     */
    public static void execute(Object func, PageSandbox pageSandbox, Object... params) {
        if (func instanceof LuaFunction) {
            pageSandbox.execute((LuaFunction) func, params);
        } else if (func instanceof String) {
            pageSandbox.runLuaBufferDirect((String) func, null);
        }
    }

    /**
     * Uses the page sandbox's direct execution path. Otherwise it dispatches as execute does.
     */
    public static void executeDirect(Object func, PageSandbox pageSandbox,
                                     Object... params) {
        if (func == null)
            return;

        if (func instanceof LuaFunction) {
            pageSandbox.executeDirect((LuaFunction) func, params);
        } else if (func instanceof String) {
            pageSandbox.runLuaBufferDirect((String) func, null);
        }
    }

    public static void unref(Object func) {
        if (func != null && func instanceof LuaFunction) {
            ((LuaFunction) func).unref();
        }
    }

    /**
     * Reads the "sandbox" global while holding the state lock and pops it, leaving the Lua stack
     * as it was. Returns null when the state is null or the global is not an AppSandbox.
     */
    public static AppSandbox getSandbox(LuaState state) {
        AppSandbox sandbox = null;
        if (state != null) {
            state.lock();
            state.getGlobal("sandbox");
            Object value = state.toObject(-1);
            state.pop(1);
            if (value instanceof AppSandbox) {
                sandbox = (AppSandbox) value;
            }
            state.unlock();
        }

        return sandbox;
    }

    public static String getUserAgent(Context context) {
        String userAgent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent");
            }
        } else {
            userAgent = System.getProperty("http.agent");
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0, length = userAgent.length(); i < length; i++) {
            char c = userAgent.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * True only when a process with foreground importance has the same name as this application's
     * process.
     */
    public static boolean isRunningForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            	String processName = context.getApplicationInfo().processName;
                if (appProcess.processName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * 将应用任务移到前台
     * @param context
     * @return 是否执行了移到前台
     */
    public static boolean setTopApp(Context context) {
    	// Already in the foreground means nothing is moved, so false is returned.
    	if(isRunningForeground(context)){
    		return false;
    	}
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
      
        // Checks up to 30 running tasks and moves the first one whose top activity belongs to this
        // package to the front.
        List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(30);  
      
        for (ActivityManager.RunningTaskInfo info : list) {  
            if (info.topActivity.getPackageName().equals(context.getPackageName()) ) {  
                activityManager.moveTaskToFront(info.id, 0);  
                return true;  
            }  
        }  
        return false;  
    }
}
