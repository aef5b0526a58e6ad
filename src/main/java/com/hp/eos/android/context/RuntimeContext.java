/*
 * Static helpers that forward each call to CAPManager. The activity and context lookups return the
 * current activity, while the database and configuration lookups go through the sandbox that
 * getLastGlobalSandbox returns.
 */
package com.hp.eos.android.context;

import android.app.Activity;
import android.content.Context;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.database.SystemDatabase;
import com.hp.eos.android.sandbox.GlobalSandbox;

/**
 * 运行环境上下文，可取到当前的Activity，Context对象
 */
@Deprecated
public class RuntimeContext {
    public static Activity getCurrentActivity() {
        return CAPManager.getCurrentActivity();
    }

    /**
     * Returns the same current activity as getCurrentActivity, because no separate root activity
     * is tracked here; getContext below does the same.
     */
    public static Activity getRootActivity() {
        return CAPManager.getCurrentActivity();
    }

    public static Context getContext() {
        return CAPManager.getCurrentActivity();
    }

    public static SystemDatabase getSystemDatabase(){
        // Dereferences the sandbox without a null check, so it needs a sandbox to be available;
        // getSystemConfig works the same way.
        return CAPManager.getLastGlobalSandbox().getSystemDatabase();
    }

    public static GlobalSandbox getGlobalSandbox(){
        return CAPManager.getLastGlobalSandbox();
    }

    public static boolean runOnUiThread(final Runnable runnable) {
        return CAPManager.runOnUiThread(runnable);
    }

    public static boolean isMainThread() {
        return CAPManager.isMainThread();
    }

    /**
     * 获取系统配置
     */
    public static SystemConfig getSystemConfig(){
        return CAPManager.getLastGlobalSandbox().getConfig();
    }

}
