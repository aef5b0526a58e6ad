/*
 * Keeps one AppSandbox per app id in a HashMap and answers lookups by id, by version and by
 * manifest category. register replaces any sandbox with the same id and returns the one it
 * replaced, or null. unregister only drops the map entry, while destroyAllApp calls destroy on
 * each sandbox before emptying the map.
 */
package com.hp.eos.android.sandbox.app;

import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.sandbox.AppSandbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MobilityAppRegistry implements ManifestVersionMapping {

	private Map<String, AppSandbox> sandboxes = new HashMap<String, AppSandbox>();

	/**
	 * Reports a change when no sandbox is registered for the id or when the versions differ, so a
	 * registered "1.2" against a manifest "1.3" gives true; two null versions count as equal.
	 */
	public boolean isAppChanged(Manifest manifest) {
		String appId = manifest.getAppId();
		AppSandbox appSandbox = sandboxes.get(appId);
		if (appSandbox == null) {
			return true;
		}
		if (StringUtils.equals(appSandbox.getManifest().getVersion(), manifest.getVersion())) {
			return false;
		}
		return true;
	}

	/**
	 * get sandbox by app id.
	 */
	public AppSandbox getAppSandbox(String appId) {
		return sandboxes.get(appId);
	}

	@Override
	public String getVersion(String appId) {
		// An unregistered id gives null, not an empty string.
		AppSandbox appSandbox = sandboxes.get(appId);
		if (appSandbox == null) {
			return null;
		}
		return appSandbox.getAppVersion();
	}

	public AppSandbox register(AppSandbox app) {
		return sandboxes.put(app.getAppId(), app);
	}

	public void unregister(AppSandbox app) {
		unregister(app.getAppId());
	}

	public void unregister(String appId) {
		sandboxes.remove(appId);
	}

	public Iterable<AppSandbox> getAppSandboxes() {
		return sandboxes.values();
	}

	public List<AppSandbox> getAppSandboxes(String category) {
		List<AppSandbox> list = new ArrayList<AppSandbox>(sandboxes.size());
		// Splits the list on commas without trimming, so "tools,Games" matches a category "games"
		// but "tools, Games" compares against " Games".
		String[] categories = category.split(",");
		for (AppSandbox as : sandboxes.values()) {
			for (String c : categories) {
				if (as.getManifest().getCategory().equalsIgnoreCase(c)) {
					list.add(as);
					// Stops at the first matching category so each sandbox is added at most once.
					break;
				}
			}
		}
		return list;
	}
	
	/**
	   * 销毁所有App(回收内存和所有句柄)
	   * 
	   */
	  public void destroyAllApp() {
	    if (sandboxes == null || sandboxes.size() <= 0) {
	      return;
	    }
	    for (Map.Entry<String, AppSandbox> entry : sandboxes.entrySet()) {
	      // 销毁每个App
	      AppSandbox sandbox = entry.getValue();
	      sandbox.destroy();
	    }
	    sandboxes.clear();
	  }

}
