/*
 * Registers native Activity classes under names and launches them, handing the caller's page
 * sandbox over through a public static field and the parameter through an intent extra or the
 * static params field. It also shows a page widget in one of two ways: inside a transparent
 * Dialog, or added straight into the current activity's page container. The fields modalDialog,
 * viewWidget and autoDestory track what is shown, so each present call first tears down the
 * previous one and dismissModal clears both kinds. The listener registered in the constructor
 * reapplies fullscreen window settings to a showing modal whenever the activity resumes in
 * landscape.
 */
package com.hp.eos.android.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.CapLifeListener;
import com.hp.eos.android.conf.CapLifeManager;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.luajava.LuaFunction;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class NativeActivityServiceImpl implements NativeActivityService{
	/**
	 * Holds a parameter that does not travel in the intent. This is either a HashMap whose
	 * "success" entry is a LuaFunction, or any parameter when the first start attempt throws.
	 */
	public static Object params;
	/**
	 * Maps names to Activity classes; registering a name again overwrites the earlier class.
	 */
	private final Map<String,Class<? extends Activity>> map=new HashMap<String, Class<? extends Activity>>();
	CapLifeListener capLifeListener = new CapLifeListener() {
		
		@Override
		public void onResume() {
			// Runs only while a modal is showing and the current activity requests landscape. It
			// reapplies the same flag and system UI visibility value that presentModal sets.
			if (modalDialog!=null&&modalDialog.isShowing()&&CAPManager.getCurrentActivity().getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				modalDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				modalDialog.getWindow().getDecorView().setSystemUiVisibility(5122);
			}
			
		}
		
		
		@Override
		public void onPause() {
		}
		
		@Override
		public boolean onDestroy() {
			return false;
		}
	};
	
	GlobalSandbox globalSandbox;
	public NativeActivityServiceImpl(GlobalSandbox globalSandbox) {
		super();
		this.globalSandbox=globalSandbox;
		// Registering here means resume callbacks reach this instance from construction onward.
		CapLifeManager.registerActivityLife(capLifeListener);
	}

	/**
	 * 注册原生Activity
	 * @param name 激活该清单的名称
	 * @param clazz 原生Activity的类
	 */
	@Override
	public void regist(String name, Class<? extends Activity> clazz) {
		map.put(name, clazz);
	}
	
	/**
	 * 获取Class
	 * @param name 注册时的名称
	 * @return 注册的Activity类
	 */
	public Class<? extends Activity> classByName(String name){
		// Returns null for an unregistered name, which pushActivity treats as a silent no-op.
		return map.get(name);
	}
	
	/**
	 * 激活一个原生Activity
	 * @param pageSandbox 页面沙盒
	 * @param name activity名称
	 * @param param 页面传递参数
	 */
	@Override
	public void pushActivity(PageSandbox pageSandbox,String name, Object param) {		
		Class<? extends Activity> clas=classByName(name);
		if (clas==null) {
			return;
		}
		Intent intent=new Intent(pageSandbox.getGlobalSandbox().getContext(),clas);
		try {
			// getField finds only public fields. When the class has no public static
			// "pageSandbox", the exception is swallowed and the Activity starts without it.
			// Because the field is static, the last push wins for every instance of that class.
			Field field=clas.getField("pageSandbox");
			field.set(null, pageSandbox);
		} catch (IllegalArgumentException | SecurityException | IllegalAccessException | NoSuchFieldException e) {
		}
		// Routing of the parameter: a HashMap carrying a LuaFunction under "success" goes to the
		// static field. Any other Serializable goes in the "param" extra. A non-null,
		// non-serializable value is sent as its toString() string, and null adds no extra.
		if (param instanceof Serializable) {
			if (param instanceof HashMap&&((HashMap) param).get("success") instanceof LuaFunction) {
				params=param;
			}else {
				intent.putExtra("param",(Serializable) param);
			}
		}else if (param!=null) {
			intent.putExtra("param", param.toString());
		}
		try {
			CAPManager.startActivity(intent);
		}catch(Exception e) {
			// If starting throws, it retries with a fresh intent that has no extras and leaves the
			// whole parameter in the static field instead.
			Intent intent1=new Intent(pageSandbox.getGlobalSandbox().getContext(),clas);
			params=param;
			CAPManager.startActivity(intent1);
			e.printStackTrace();
		}
	}
	
	/**
	 * The single tracked modal; each presentModal or presentView replaces it.
	 */
	private Dialog modalDialog;
	/**
	 * 前端模式弹出页面
	 * @param widget 页面实体
	 * @param disableBack 是否屏蔽返回按钮
	 * @param orientation 方向类型
	 *	@param callBack 回调
	 */
	@Override
	public void presentModal(final ViewWidget<ViewModel> widget,
			boolean disableBack,int orientation,final Object callBack) {
		// Delegates with autoDestory false, so the widget only goes to the backend on dismiss and
		// is not destroyed.
		presentModal(widget, disableBack, false,orientation,callBack);
		
	}
	//获取NavigationBar高度
	public static int getNavigationBarHeight(Context context) {
	    Resources resources = context.getResources();
	    // If the resource is absent, getIdentifier yields 0 and getDimensionPixelSize then throws
	    // Resources.NotFoundException.
	    int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
	    int height = resources.getDimensionPixelSize(resourceId);
	    return height;
	}
	/**
	 * 前端模式弹出页面
	 * @param widget 页面实体
	 * @param disableBack 是否屏蔽返回按钮
	 * autoDestory 是否自动销毁实体
	 * @param orientation 方向类型
	 *@param callBack 回调
	 */
	@Override
	public void presentModal(final ViewWidget<ViewModel> widget,
			boolean disableBack,final boolean autoDestory,int orientation,final Object callBack) {
		// Dismissing the old dialog fires its own dismiss listener, which moves its widget to the
		// backend.
		if (modalDialog!=null) {
			if (modalDialog.isShowing()) {
				modalDialog.dismiss();
			}
			modalDialog=null;
		}
		// The dialog theme is looked up by the style name "fulltransparent" in the app's own
		// package.
		Dialog dialog=new Dialog(CAPManager.getCurrentActivity(),CAPManager.getContext().getResources().getIdentifier("fulltransparent", "style", CAPManager.getContext().getPackageName()));
		ESize appWindowSize = globalSandbox.deviceService.getAppWindowSize();
		if (CAPManager.getCurrentActivity().getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			//设置全屏
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			dialog.getWindow().getDecorView().setSystemUiVisibility(5122);
			// Taking max and min of the display metrics gives the landscape long and short sides,
			// whichever way the metrics report them.
			int max=Math.max(dialog.getWindow().getContext().getResources().getDisplayMetrics().widthPixels, dialog.getWindow().getContext().getResources().getDisplayMetrics().heightPixels);
			int min=Math.min(dialog.getWindow().getContext().getResources().getDisplayMetrics().widthPixels, dialog.getWindow().getContext().getResources().getDisplayMetrics().heightPixels);
			int navigationHeight=getNavigationBarHeight(dialog.getContext());
			int screenHeight=CAPManager.getScreenHeight();
			// The width defaults to the long side. It switches to the full screen height only when
			// the gap exceeds the status bar but fits the navigation bar. Example: screen height
			// 2340, max 2214, status bar 80, navigation bar 126 gives a gap of 126 > 80 and 126 <=
			// 126, so the width becomes 2340.
			appWindowSize.width = max;
			if ((screenHeight-max)<=DeviceServiceImpl.getstatusBarHeight()) {
				appWindowSize.width = max;
			}
			else if (3040 == screenHeight && 2898 == max) {
				appWindowSize.width = max;
			}
			else if ((screenHeight-max)<=navigationHeight){//navigationBar类型
					appWindowSize.width = CAPManager.getScreenHeight();
			}
			appWindowSize.height = min;
		}
		// The widget is measured in reference units derived from the window size, then placed at
		// the origin with its measured size.
		ERect rect=widget.measureRect(widget.getPageSandbox().getAppSandbox().scale.getRefSize(appWindowSize));
		widget.setCurrentRect(new ERect(0, 0, rect.width, rect.height));
		// The view is created before it is sized and laid out, and onFront comes last, once the
		// view is ready.
		widget.createView();
		widget.reloadRect();
		widget.reLayoutChildren();
		widget.onFront();
		// A View can have only one parent, and setContentView throws IllegalStateException if the
		// view is still attached elsewhere.
		if (widget.innerView().getParent()!=null) {
			ViewGroup parent=(ViewGroup)widget.innerView().getParent();
			parent.removeView(widget.innerView());
		}
		dialog.setContentView(widget.innerView());
		//back键抬起时执行回调
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Fires only on the key-up of back, even when disableBack is set. Returning false
				// keeps the dialog's default handling, so back still cancels a cancelable modal.
				if (keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_UP) {
					if (callBack!=null) {
						if (callBack instanceof LuaFunction) {
							((LuaFunction)callBack).executeWithoutReturnValue();
						}
					}
				}
				return false;
			}
		});
		modalDialog=dialog;
		modalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		if (disableBack) {
			// A non-cancelable dialog ignores back and outside touches, leaving dismissModal as
			// the way to close it.
			modalDialog.setCancelable(false);
		}else {
			modalDialog.setCancelable(true);
			modalDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					Log.d("presentModal", "onCancel");
					// Cancelling routes through dismissModal, so a widget shown by presentView is
					// also removed.
					dismissModal();
				}
			});
		}
		// Runs on every dismiss path, including replacement by a later present call.
		modalDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.d("presentModal", "onDismiss");	
				if (widget!=null) {
					widget.onBackend();
					if (autoDestory) {
						widget.onDestroy();
					}
				}
				
			}
		});
		modalDialog.show();
	}
	
	/**
	 * 前端模式关闭最后一个MODAL
	 */
	@Override
	public void dismissModal() {
		// The page-container view is removed, sent to the backend, and destroyed only if its
		// presentView call asked for that. The flag is then reset so it does not carry over.
		if (viewWidget!=null&&viewWidget.innerView()!=null) {
			((ViewGroup)(CAPManager.getCurrentActivity().findViewById(globalSandbox.pageContainer.getLayoutID()))).removeView(viewWidget.innerView());
			viewWidget.onBackend();
			if (autoDestory) {
				viewWidget.onDestroy();
				autoDestory=false;
			}
			viewWidget=null;
		}
		// modalDialog is cleared only when it was showing; a non-showing dialog stays referenced.
		if (modalDialog!=null&&modalDialog.isShowing()) {
			modalDialog.dismiss();
			modalDialog=null;
		}
	}
	

	/**
	 * The widget added by presentView, together with whether dismissModal must destroy it.
	 */
	ViewWidget viewWidget;
	boolean autoDestory; 
	@Override
	public void presentView(ViewWidget<ViewModel> widget,
			boolean disableBack,int orientation){
		// Delegates with autoDestory false, so dismissModal keeps the widget alive.
		presentView(widget, disableBack, false,orientation);
	}

	@Override
	public void presentView(
			final ViewWidget<ViewModel> widget, boolean disableBack,
			final boolean autoDestory,int orientation) {
			// A different widget already shown is torn down first. Presenting the same widget
			// again re-lays it out and re-adds it after it is detached below.
			if (viewWidget!=null&&viewWidget!=widget) {
				dismissModal();
			}
			if (modalDialog!=null) {
				if (modalDialog.isShowing()) {
					modalDialog.dismiss();
				}
				modalDialog=null;
			}
			ESize appWindowSize = globalSandbox.deviceService.getAppWindowSize();
			if (CAPManager.getCurrentActivity().getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				// In landscape only the width is replaced; unlike presentModal, the height is left
				// as reported.
				appWindowSize.width = CAPManager.getScreenHeight();
			}
			ERect rect=widget.measureRect(widget.getPageSandbox().getAppSandbox().scale.getRefSize(appWindowSize));
			widget.setCurrentRect(new ERect(0, 0, rect.width, rect.height));
			widget.createView();
			widget.reloadRect();
			widget.reLayoutChildren();
			widget.onFront();
			if (widget.innerView().getParent()!=null) {
				ViewGroup parent=(ViewGroup)widget.innerView().getParent();
				parent.removeView(widget.innerView());
			}
			this.autoDestory=autoDestory;
			// These fields are recorded before the view is added so that dismissModal can later
			// find and remove it.
			viewWidget=widget;
			((ViewGroup)(CAPManager.getCurrentActivity().findViewById(globalSandbox.pageContainer.getLayoutID()))).addView(widget.innerView());
	}
}
