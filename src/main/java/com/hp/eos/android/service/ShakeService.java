/*
 * Once the sensor permission is granted, this creates one static shake listener. On each shake it
 * pauses itself, dispatches a "Shake" event to every global sandbox on a new thread, and restarts
 * after 2000 ms. stop() halts and clears the listener so a later construction can build a new one.
 */
package com.hp.eos.android.service;

import android.content.Context;
import android.os.Handler;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.event.ShakeListener;
import com.hp.eos.android.event.notification.ShakeEvent;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.util.ArrayList;
import java.util.Map;

public class ShakeService { 
	
	/**
	 * Static and shared by all instances, so construction does nothing while a listener already
	 * exists.
	 */
	public static ShakeListener mShakeListener;
	public ShakeService(final Context mContext) {
		if (mShakeListener == null){
			new PermissionHelper().checkPermission(mContext, new PermissionHelper.PermissionHelperListener() {
				
				@Override
				public void getPermissionSuccess(int requestCode) {
					
					mShakeListener = new ShakeListener(mContext);
					mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
						
						@Override
						public void onShake() {
						
							// Stopping first ignores further shakes until the delayed restart.
							mShakeListener.stop();
							//向所有沙盒派发摇一摇事件
							new Thread(){

								@Override
								public void run() {
									ShakeEvent shakeEvent=new ShakeEvent("Shake");
									// Walks every list of global sandboxes and skips null entries.
									for (Map.Entry<Integer, ArrayList<GlobalSandbox>> globalsandboxList :CAPManager.ALL_GLOBALSANDBOX.entrySet()) {
										for (GlobalSandbox globalSandbox : globalsandboxList.getValue()) {
											if (globalSandbox!=null) {
												globalSandbox.put("notification_data", android.R.attr.value);
												globalSandbox.dispatchEvent(shakeEvent);
											}
										}
									}
								}
								
							}.start();
					
							//延迟开启
							Handler timerHandler = new Handler();
							// Handler() binds to the calling thread's Looper. The null check
							// covers stop() being called during the delay, which prevents the
							// restart.
							timerHandler.postDelayed(new Runnable() {
							    @Override
							    public void run() {
							    	if (mShakeListener!=null) {
							    		mShakeListener.start();
									}
							    }
							}, 2000);
														
						}
					});
				}
				
				@Override
				public void getPermissionFail(int requestCode) {
					
				}
			}, PermissionHelper.SENSORS);
		}	
	}
	
	public void stop () {
		if (mShakeListener!=null) {
			// Setting the field to null allows the next ShakeService construction to request
			// permission and create a fresh listener.
			mShakeListener.stop();
			mShakeListener = null;
		}
	}
	
}
