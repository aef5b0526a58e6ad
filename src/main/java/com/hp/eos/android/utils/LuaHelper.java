/*
 * Exposes native platform features to Lua scripts. Navigation, modal presentation, busy dialogs,
 * storage, hashing, device actions, unzipping and photo capture are mostly handed to service
 * objects taken from the GlobalSandbox at construction. setCurrentState must run before any method
 * that resolves the app sandbox from the Lua state (getTopPageSandbox, unzip, reset, exit, and the
 * photo methods); with no state, those lookups get null. presentModal and dismissModal share
 * currentOrientation, which saves the orientation a modal replaced so it can be restored later.
 * Photo results come back asynchronously through the Lua callbacks taken from the parameter map.
 */
package com.hp.eos.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.DefaultSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.AppSwitchService;
import com.hp.eos.android.service.BaseService;
import com.hp.eos.android.service.CameraService;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.service.HttpService;
import com.hp.eos.android.service.ImageCropService;
import com.hp.eos.android.service.NativeActivityService;
import com.hp.eos.android.service.NetworkService;
import com.hp.eos.android.service.appmanagement.AppManagementService;
import com.hp.eos.android.service.dialog.DialogService;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class LuaHelper implements LuaTableCompatibleState {
	public boolean isNull(Object obj) {
		return obj == null;
	}

	private static final String TAG = LuaHelper.class.getSimpleName();
	/**
	 * Orientation saved by presentModal when a "direction" key is given, or -1 when none is saved.
	 * dismissModal restores it and sets it back to -1.
	 */
	int currentOrientation = -1;

	private NativeActivityService nativeActivityService;
	private AppSwitchService appSwitchService;
	private BaseService baseService;
	private NetworkService networkService;
	private DeviceService deviceService;
	private CameraService cameraService;
	private HttpService httpService;
	private DialogService dialogService;

	GlobalSandbox globalSandbox;
	/**
	 * Lua state set through setCurrentState. OSUtils.getSandbox reads the app sandbox from its
	 * "sandbox" global.
	 */
	private LuaState state;

	/**
	 * Service references are copied from the sandbox fields once, here. Every delegating method
	 * below uses these copies rather than reading the sandbox again.
	 */
	public LuaHelper(GlobalSandbox globalSandbox) {
		this.globalSandbox = globalSandbox;
		baseService = globalSandbox.baseService;
		networkService = globalSandbox.networkService;
		appSwitchService = globalSandbox.appSwitchService;
		nativeActivityService = globalSandbox.nativeActivityService;
		deviceService = globalSandbox.deviceService;
		cameraService = globalSandbox.cameraService;
		httpService = globalSandbox.httpService;
		dialogService = globalSandbox.dialogService;
	}

	@Override
	public void setCurrentState(LuaState state) {
		this.state = state;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	 public void registerPush(){
	 }

	public String dump(Object obj) { return baseService.dump(obj);}

	public void switchApp(Map<String, Object> context) {
		appSwitchService.switchApp(new AppContext(context));
	}
	public void switchPage(Map<String, Object> context) {
		appSwitchService.switchPage(new AppContext(context));
	}
	public void pushPage(Map<String, Object> context) {
		appSwitchService.pushApp(new AppContext(context));
	}
	public void popPage(final Map<String, Object> context) {
		appSwitchService.popPage(new AppContext(context));
	}
	public void pushApp(Map<String, Object> context) {
		appSwitchService.pushApp(new AppContext(context));
	}
	public void popApp(Map<String, Object> context) {
		appSwitchService.popApp(new AppContext(context));
	}
	public void popAndPushApp(Map<String, Object> context) {
		appSwitchService.popAndPushApp(new AppContext(context));
	}
	
	/**
	 * The last page sandbox in the app sandbox's list is treated as the top one; with three pages,
	 * index 2 is returned. Gives null when the list is null or empty.
	 */
	public PageSandbox getTopPageSandbox(){
		AppSandbox sandbox = OSUtils.getSandbox(state);
		List<PageSandbox> list=sandbox.getPageSandboxs();
		PageSandbox pageSandbox=null;
		if(list == null ||  list.size() < 1){
			pageSandbox = null;
		} else{
			pageSandbox=sandbox.getPageSandboxs().get(list.size()-1);
		}
		return pageSandbox;
		
	}
	
	/**
	 * Reads "useview", "autoDestory", "onNavBack", "direction", "model" and "widget" from the
	 * context. The flags go through Boolean.parseBoolean on their string form, so a missing key
	 * becomes "null" and counts as false, and only a case-insensitive "true" enables them.
	 */
	public void presentModal(final Map<String, Object> context){
		DefaultSandbox sandbox = (new AppContext(context)).getSandbox();
		// A context whose sandbox is a page sandbox hosts the modal itself; any other sandbox
		// falls back to the topmost page.
		final PageSandbox current=sandbox instanceof PageSandbox?(PageSandbox)sandbox:getTopPageSandbox();
		final String useView = context.get("useview")+"";
		final boolean autoDestory = Boolean.parseBoolean(String.valueOf(context.get("autoDestory")+""));
		final boolean isView = Boolean.parseBoolean(useView);
		final Object callBack = context.get("onNavBack");
		
		// The current requested orientation is saved before it is changed, so dismissModal can put
		// it back. "right" selects landscape, and any other value selects portrait.
		if(context.containsKey("direction")){
			currentOrientation = CAPManager.getCurrentActivity().getRequestedOrientation();
			String flag = context.get("direction")+"";
			if("right".equals(flag)){
				CAPManager.getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}else{
				CAPManager.getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		
		// When the model map cannot be parsed or yields no view model, the method returns here
		// before the background task is queued, so nothing is presented.
		if(context.get("model") instanceof Map){
			ModelData modelData = ModelDataFactory.parse((Map)context.get("model"));
			if(modelData==null) return;
			ViewModel viewModel = (ViewModel)WidgetFactory.createModel(modelData);
			if(viewModel==null) return;
			((ViewWidget) WidgetFactory.createWidget(viewModel, current)).setHidden(false);
		}
		// The widget is built off the UI thread, and presentation is then posted to the UI thread.
		// The model branch always passes true for auto-destroy, while the widget branch passes the
		// caller's flag. When the context has neither a model map nor a widget, nothing is shown.
		ThreadPool.executeBack(new Runnable() {
			public void run() {
				final ViewWidget widget;
				Boolean hidden=false;
				if(context.get("model") instanceof Map){
					ModelData modelData = ModelDataFactory.parse((Map)context.get("model"));
					if(modelData==null) return;
					ViewModel viewModel = (ViewModel)WidgetFactory.createModel(modelData);
					if(viewModel==null) return;
					widget = (ViewWidget) WidgetFactory.createWidget(viewModel, current);
					widget.setHidden(hidden);
					CAPManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(isView){
								nativeActivityService.presentView(widget, true,true,currentOrientation);
							} else {
								nativeActivityService.presentModal(widget, true,true,currentOrientation,callBack);
							}
						}
					});
				}else if(context.get("widget") instanceof ViewWidget){
					widget = (ViewWidget)context.get("widget");
					widget.setHidden(hidden);
					CAPManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(isView){
								nativeActivityService.presentView(widget, true,autoDestory,currentOrientation);
							} else {
								nativeActivityService.presentModal(widget, true,autoDestory,currentOrientation,callBack);
							}
						}
					});
				}
			}
		});
	}
	
	/**
	 * Runs on the UI thread. The saved orientation is applied only when one exists and differs
	 * from the current request. The reset to -1 keeps a second dismiss from restoring it again.
	 */
	public void dismissModal(){
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if(currentOrientation != -1){
					if(currentOrientation != CAPManager.getCurrentActivity().getRequestedOrientation()){
						CAPManager.getCurrentActivity().setRequestedOrientation(currentOrientation);
					}
				}
				currentOrientation = -1;
				
				nativeActivityService.dismissModal();
				
			}
		});
	}
	
	/**
	 * The context must be a Map. A missing "name" key becomes the string "null" through
	 * String.valueOf.
	 */
	public void pushActivity(Object context) {
		AppContext appContext=new AppContext((Map)context);
		nativeActivityService.pushActivity(getTopPageSandbox(),String.valueOf(appContext.get("name")),appContext);
	}
	
	public void scanApps(){
		// The registry entry "appmanagement" is cast directly to AppManagementService.
		AppManagementService service=(AppManagementService)globalSandbox.getESRegistry().getService("appmanagement");
		service.scan();
	}

	 public void _COROUTINE_startBusy(String ycenter,String title) {
		 dialogService.startBusy(ycenter,title);
	 }

	 public void _COROUTINE_stopBusy() {
		 dialogService.stopBusy();
	 }
	
	 public void _COROUTINE_stopAllBusy() {
		 dialogService.stopAllBusy();
	 }

	public Object tojson(String json) {
		return baseService.tojson(json);
	}
	public String tostring(Object obj) {
		return baseService.tostring(obj);
	}
	
	public String urlencode(String url) { return networkService.urlencode(url);}
	public String urldecode(String val) { return networkService.urldecode(val);}

	public void setProgress(float p) {
		dialogService.setProgress(p);
	}

    /**
     * The archive is looked up in the temp root under the hex MD5 of resourceName, always a
     * 32-character name. The returned path is resolved against the sandbox data directory and is
     * returned even when unzipping fails, since failure is only logged. The result is null only
     * when overWriteDir is null. With overWriteIfExists, the target folder is removed first.
     */
    public String unzip(String resourceName, String overWriteDir,
			boolean overWriteIfExists) {
		if (overWriteDir == null) {
			return null;
		}

		AppSandbox sandbox = OSUtils.getSandbox(state);
		File resource = new File(sandbox.getGlobalSandbox().getTempRoot(),
				new String(Hex.encodeHex(DigestUtils.md5(resourceName))));
		// The folder is deleted through the same getDataFile lookup that resolves the returned
		// path below, so deletion and extraction target the same directory.
		if (overWriteIfExists) {
			FileUtils.deleteQuietly(sandbox.getDataFile(overWriteDir));
		}

		if (sandbox != null) {
			overWriteDir = sandbox.getDataFile(overWriteDir).getAbsolutePath();
		}

		try {
			ZipUtil.unzip(resource, overWriteDir);
            Log.d(TAG, resource.getAbsolutePath() + "<<<==================unzip================>>>" + overWriteDir);
        } catch (IOException e) {
			Log.w(TAG, "Unable to unzip the resource: "
					+ resource.getAbsolutePath() + " to " + overWriteDir, e);
		}

		return overWriteDir;
	}

	public void reset(boolean all) {
		OSUtils.getSandbox(state).getGlobalSandbox().reset(all);
	}

	public void sendEmail(Object context) {
		deviceService.sendEmail(context);
	}
	public void phonecall(String number) {
		deviceService.phonecall(number);
	}
	public void phonesms(Object context) {
		deviceService.phonesms(context);
	}

	public Object load(String key, String scope) {
		return baseService.load(key, scope);
	}

	public void save(String key, Object value, String scope) {
		baseService.save(key, value, scope);
	}

	public void save(String key, Object value, String scope, Double timeout) {
		baseService.save(key, value, scope, timeout);
	}

	public String md5String(String src) {
		return baseService.md5String(src);
	}

	public String fileMd5(String filename) {
		return baseService.fileMd5(filename);
	}

	public boolean isWLAN() {
		return deviceService.isWLAN();
	}

	/**
	 * Same behaviour as toURL, which it calls directly.
	 */
	@UIThread
	public void navigateURL(String url) {
		toURL(url);
	}

	@UIThread
	public void toURL(String url) {
		// The URI is opened with a generic ACTION_VIEW intent from the current activity. Which app
		// handles it depends on the URI scheme and the installed apps.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		CAPManager.getCurrentActivity().startActivity(intent);
	}

	/**
	 * Destroys the global sandbox behind the current Lua state.
	 */
	public void exit(int code) {
		OSUtils.getSandbox(state).getGlobalSandbox().destroy();
	}

	/**
	 * "onsuccess" and "oncancel" are cast to LuaFunction. A photo goes on to cropping only when
	 * the returned path exists. Otherwise neither callback runs, and a cancelled capture calls
	 * oncancel.
	 */
	public void advancedTakePhoto(final Map<String, Object> param){
		final PageSandbox pageSandbox = getTopPageSandbox();
		final LuaFunction onsuccess = (LuaFunction) param.get("onsuccess");
		final LuaFunction oncancel = (LuaFunction) param.get("oncancel");

		cameraService.takePhoto(pageSandbox, new CameraService.OnCapture() {
			@Override
			public void onSuccess(final String path) {
				if(path!=null && new File(path).exists()){
					try {
						// The crop service is looked up by reflection
						Class<?> disk = Class.forName("com.hp.marykay.lua.ImageCropServiceImpl");
						Object instance = disk.getField("imageCropService").get(null);
						Method parse = disk.getMethod("crop",String.class,PageSandbox.class,
								Map.class,ImageCropService.OnCrop.class);
						parse.invoke(instance,path, pageSandbox, param,
								new ImageCropService.OnCrop() {
									@Override
									public void onSuccess(String desc) {
										// A non-empty result path counts as success only if the
										// file exists. The original photo is removed only when it
										// sits under the global temp root. An empty result is
										// treated as a cancel.
										if(StringUtils.isNotEmpty(desc)){
											if (new File(desc).exists()) {
												LuaImage img = LuaImage.initByPath(desc);
												if(path.startsWith(pageSandbox.getGlobalSandbox().getTempRoot().getAbsolutePath())){
													FileUtils.deleteQuietly(new File(path));
												}

												onsuccess.executeWithoutReturnValue(img);
											}
										}else{
											oncancel.executeWithoutReturnValue();
										}

									}
								});

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}

			@Override
			public void oncancel() {
				oncancel.executeWithoutReturnValue();
			}

		});
	}
	
	/**
	 * Delegates to the system camera flow. advancedTakePhoto is the reflective-crop variant.
	 */
	public void takePhoto(Map<String, Object> param) {
		takeSystemPhoto(param);
	}
	
	/**
	 * Request code passed to startActivityForResult and checked again in onResult, so results of
	 * other requests are not taken for crop results.
	 */
	private int EDIT_PICTURE = 0x39f;
	
	/**
	 * "allowsCrop" is unboxed directly, so it must be a Boolean in the map. "camera" is optional
	 * and chooses which takePhoto overload is used.
	 */
	private void takeSystemPhoto(final Map<String, Object> param){
		final PageSandbox pageSandbox = getTopPageSandbox();
		final boolean allowsEditing = (Boolean) param.get("allowsCrop");
		final LuaFunction onsuccess = (LuaFunction) param.get("onsuccess");
		final LuaFunction oncancel = (LuaFunction) param.get("oncancel");
		final Object cameraParam = param.get("camera");
		CameraService.OnCapture onCapture = new CameraService.OnCapture() {
			
			@Override
			public void onSuccess(final String path) {
				if (path != null && new File(path).exists()) {
					try {
							// Without cropping, the captured file is loaded and handed to
							// onsuccess at once.
							if(!allowsEditing){
								if (new File(path).exists()) {
									LuaImage img = LuaImage.initByPath(path);
									onsuccess.executeWithoutReturnValue(img);
								}
							}else{
								Intent intent = new Intent("com.android.camera.action.CROP");
								final Context context = globalSandbox.getContext();
								Uri uri;
								// From Android N on, file URIs cannot be shared with other apps.
								// The photo is exposed through a FileProvider whose authority is
								// the package name, a dot, and the configured provider name, and
								// the intent grants read access.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									uri = FileProvider.getUriForFile(context,
											context.getPackageName() + "." +
													pageSandbox.getGlobalSandbox().getConfig().getFileprovider(),
											new File(path));
								} else {
									uri = Uri.fromFile(new File(path));
								}
								intent.setDataAndType(uri, "image/*");

								intent.putExtra("crop", "true");
								intent.putExtra("return-data", false);
								intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

								// The crop output is named after the current time to the second
								// plus "_crop.jpg", inside a tmppic folder under the external
								// cache directory, which is created when absent.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
								String imgName = sdf.format(new Date()) + "_crop.jpg";
								File tmppic = new File(context.getExternalCacheDir().getAbsolutePath() + "/tmppic");
								if (!tmppic.exists()) {
									tmppic.mkdirs();
								}
								final String tmpPath = new File(tmppic, imgName).getAbsolutePath();
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									Uri cropUri = FileProvider.getUriForFile(context,
											context.getPackageName() + "." +
													pageSandbox.getGlobalSandbox().getConfig().getFileprovider(),
											new File(tmpPath));
									// The crop app writes to the output URI, so each activity that
									// can resolve the crop intent is granted read and write access
									// to it before launch.
									List<ResolveInfo> resInfoList = context.getPackageManager()
											.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
									for (ResolveInfo resolveInfo : resInfoList) {
										String packageName = resolveInfo.activityInfo.packageName;
										context.grantUriPermission(packageName, cropUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
												| Intent.FLAG_GRANT_READ_URI_PERMISSION);
									}
									uri = cropUri;
								} else {
									uri = Uri.fromFile(new File(tmpPath));
								}
								// The crop app writes the image to tmpPath. onResult reads it from
								// there, because "return-data" is false and no bitmap comes back
								// in the intent.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
								PageController pageController = globalSandbox.pageContainer;
								pageController.startActivityForResult(intent, EDIT_PICTURE,new PageController.PageActivityIntentCallback() {
									@Override
									public void onResult(int requestCode, int resultCode,
											Intent data) {
										// Any other result is ignored, and neither callback runs.
										if (resultCode == Activity.RESULT_OK && requestCode == EDIT_PICTURE) {
											try {
												LuaImage img = LuaImage.initByPath(tmpPath);
												onsuccess.executeWithoutReturnValue(img);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});
							}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
			
			@Override
			public void oncancel() {
				oncancel.executeWithoutReturnValue();
				
			}
		};

		// The camera flag is parsed from its string form, so only "true", in any case, passes
		// true. Without the key, the service's default overload decides.
		if(cameraParam != null){
			boolean isCamera = Boolean.parseBoolean(cameraParam+"");
			cameraService.takePhoto(pageSandbox, onCapture, isCamera);
		}else{
			cameraService.takePhoto(pageSandbox, onCapture);
		}
					
	}

	/**
	 * A value of exactly 1.0 saves the current configuration orientation and lets the sensor
	 * rotate the screen. Any other value locks back to the saved one: 1 (portrait) or 2
	 * (landscape). Other saved values leave the request unchanged.
	 */
	public void setScreenAutoRotation(float state){
		
		Activity Act = CAPManager.getCurrentActivity();
		if(state == 1.0F){
			currentState = Act.getResources().getConfiguration().orientation;
			Act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else{
			if(currentState == 1){
				Act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else if(currentState == 2){
				Act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}
	/**
	 * Starts as ORIENTATION_UNDEFINED, so locking before any 1.0 call leaves the orientation
	 * unchanged.
	 */
	public int currentState = Configuration.ORIENTATION_UNDEFINED;

}
