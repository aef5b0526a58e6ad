/*
 * Manages installed apps by id: installing from a file path, rescanning, removing, listing by
 * category, giving an app's path, and getting app or page sandboxes.
 */
package com.hp.eos.android.service.appmanagement;

import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.PageSandbox;

import java.util.List;

/**
 * Installed apps: install, scan, remove and look up.
 */
public interface AppManagementService {
    /**
     * The _COROUTINE_ prefix is part of the name Lua calls; the boolean reports the install's
     * outcome.
     */
    boolean _COROUTINE_installFile(String path, String appId);

    void scan();

    boolean remove(String appId);

    List<AppSandbox> list(String category);

    String pathForApp(String appId);

    AppSandbox getAppSandbox(String appId);

    PageSandbox getPageSandbox(String appId, String pageId);

    PageSandbox getPageSandbox(String appId);
}
