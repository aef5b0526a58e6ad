/*
 * Adds global lookups for Lua on top of the common sandbox view: apps listed by category, an app
 * sandbox by id, and a page sandbox by app and page id.
 */
package com.hp.eos.android.sandbox;

import java.util.List;

/**
 * What Lua sees of the global sandbox.
 */
public interface GlobalSandboxDelegate extends DefaultSandboxDelegate {
    List<AppSandbox> listApps(String category);

    AppSandbox getAppSandboxById(String appId);

    AppSandbox _LUA_getAppSandbox(String appId);

    PageSandbox getPageSandbox(String appId, String pageId);
}
