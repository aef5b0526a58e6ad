package com.hp.eos.android.activity;

import com.hp.eos.android.sandbox.GlobalSandbox;

/**
 * The launcher Activity's part of the start, called by InstallController.
 */
public interface InstallControllCallBack {
    void initialEnvironment(GlobalSandbox server);

    String getWeixinID();

    void registerWidgets();

    void registerGlobalServices(GlobalSandbox server);

    void installResources();

    void initLuaPages();

    void onSystemStop();

    void dealInitializeException();
}
