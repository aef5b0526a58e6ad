/*
 * Exposes app installation, scanning, removal, listing and sandbox lookup by handing each call to
 * the shared GlobalSandbox given at construction. Most methods forward directly. Two add logic:
 * installing a file rescans that app only when the install succeeds, and the single-argument page
 * lookup finds the page whose id matches the app manifest's index entry.
 */
package com.hp.eos.android.service.appmanagement;

import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.IService;

import java.util.List;

public class AppManagementServiceImpl implements IService,AppManagementService{

	public GlobalSandbox globalSandbox;
	
	public AppManagementServiceImpl(GlobalSandbox globalSandbox) {
		this.globalSandbox = globalSandbox;
	}
	
	@Override
	public boolean _COROUTINE_installFile(String path,String appId) {
		boolean b = globalSandbox.installFile(path, appId);
		if(b){
			globalSandbox.scanApp(appId);
		}
		return b;
	}

	@Override
	public void scan() {
		globalSandbox.scanApps();
	}

	@Override
	public boolean remove(String appId) {
		return globalSandbox.removeApp(appId);
	}

	@Override
	public List<AppSandbox> list(String category) {
		return globalSandbox.listApps(category);
	}

	@Override
	public String pathForApp(String appId) {
		return globalSandbox.getAppFolder(appId).getAbsolutePath();
	}

	@Override
	public AppSandbox getAppSandbox(String appId) {
		return globalSandbox.getAppSandbox(appId);
	}

	@Override
	public PageSandbox getPageSandbox(String appId, String pageId) {
		return globalSandbox.getPageSandbox(appId, pageId);
	}
	
	@Override
	public PageSandbox getPageSandbox(String appId){
		AppSandbox sb = globalSandbox.getAppSandbox(appId);
		if(sb == null){
			return null;
		}
		List<PageSandbox> pageSandboxs = globalSandbox.getAppSandbox(appId).getPageSandboxs();
		String index = sb.getManifest().getIndex();
		
		for(PageSandbox pb: pageSandboxs){
			// The comparison calls equals on the page id, so a page with a null id would throw
			// here.
			if(pb.getPageId().equals(index)){
				return pb;
			}
		}
		return null;
	}

	@Override
	public boolean singleton() {
		return true;
	}

}
