/*
 * Loads an image for Lua code from a path resolved through the sandbox of the current LuaState and
 * returns it as a LuaImage. If the sandbox read yields raw bytes, they are decoded into a bitmap;
 * otherwise the image is built from a file path. For paths starting with "/", the calling thread
 * asks for the storage permission and then waits on this object's monitor. It resumes when one of
 * the permission callbacks has stored the result in luaImage, cleared needWait and called
 * notifyAll.
 */
package com.hp.eos.android.service;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.DefaultSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.File;

public class LUA_ImageServiceImpl implements IService, LuaTableCompatibleState {
	private DefaultSandbox defaultSandbox;
	private LuaState state;

	public LUA_ImageServiceImpl() {
	}

	public LuaImage _COROUTINE_load(final Object path) {
		if(path == null){
			return null;
		}

		// Reset on every call, so a flag left false by an earlier load cannot make this call skip
		// its wait.
		needWait = true;
		final AppSandbox.TLoadData tdata = OSUtils.getSandbox(state)
				.readFileByType(path.toString(), false);

		if (tdata.isBytes) {
			return LuaImage.create(BitmapFactory.decodeByteArray(tdata.loadBytes, 0, tdata.loadBytes.length));
		}else{



			if (path.toString().startsWith("/")) {
				// absolute paths need the storage permission; block until the callback answers
				new PermissionHelper().checkPermission(
						CAPManager.getCurrentActivity(),
						new PermissionHelper.PermissionHelperListener() {

							@Override
							public void getPermissionSuccess(int requestType) {
								File file = tdata.loadFile;
								// Falls back to the raw path text when the resolved file is
								// missing, so a LuaImage is still created from that path.
								String result = "" + path;

								if (file != null && file.exists()) {
									result = file.getAbsolutePath();
								} else {
									Log.e("ImageService", "Image nofound");
								}
								luaImage = LuaImage.initByPath(result);
								synchronized (LUA_ImageServiceImpl.this) {
									needWait =false;
									LUA_ImageServiceImpl.this.notifyAll();
								}
							}

							@Override
							public void getPermissionFail(int requestType) {
								synchronized (LUA_ImageServiceImpl.this) {
									luaImage = null;
									needWait =false;
									LUA_ImageServiceImpl.this.notifyAll();
								}
							}
						}, PermissionHelper.STORAGE);
				
				synchronized (this) {
					// Checked under the monitor: if a callback already ran, for example
					// synchronously inside checkPermission, the flag is false and the wait is
					// skipped instead of blocking with no notify to come.
					if(needWait){
						try {
							this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				
			} else {
				File file = tdata.loadFile;
				String result = "" + path;

				if (file != null && file.exists()) {
					result = file.getAbsolutePath();
				} else {
					Log.e("ImageService", "Image nofound");
				}
				luaImage = LuaImage.initByPath(result);
			}

		}

		return luaImage;
	}

	@Override
	public boolean singleton() {
		return true;
	}

	@Override
	public void setCurrentState(LuaState state) {
		this.state = state;
	}

	/**
	 * Shared between the loading thread and the permission callbacks; both fields are written by
	 * the callbacks and read after the wait.
	 */
	LuaImage luaImage;
	boolean needWait = true;
}
