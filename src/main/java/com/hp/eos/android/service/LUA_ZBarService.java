/*
 * Gives Lua barcode scanning through one ZbarView. scan stores a Lua callback, registers this
 * object as the view's listener and starts the camera only once camera permission is granted;
 * scanSuccess then passes each result to that callback. setOverlay builds a widget from a Lua map
 * in the top page sandbox and gives its view to the scanner. scanImage decodes a still LuaImage
 * synchronously, without the camera.
 */
package com.hp.eos.android.service;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.zbar.ZbarView;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class LUA_ZBarService extends AbstractLuaTableCompatible implements IService, LuaTableCompatible,
		LuaTableCompatibleState, ZbarView.ScanListener {
	/**
	 * Every call goes to this one view, so configs and crop set earlier apply to later scans.
	 */
	private ZbarView zbarView = new ZbarView();

	private LuaFunction callBack;
	private LuaState state;
	private PageSandbox pageSandbox;

	@Override
	public void setCurrentState(LuaState luaState) {
		this.state = luaState;
	}

	public void setOverlay(Object obj) {
		try {
			// Non-map values are ignored. Exceptions while building the overlay are printed, not
			// passed back to Lua.
			if (obj != null && obj instanceof Map) {
				createView((Map<String, Object>) obj);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	public void cancel(){
		zbarView.cancle();
	}
	
	public void addConfig(String config){
		zbarView.addConfig(config);
	}
	
	public void removeAllConfig() {
		zbarView.removeAllConfig();	
	}
	
	public void setScanCrop(float x, float y, float width, float height) {
		// Turns origin and size into edges: (10, 20, 100, 50) gives left 10, top 20, right 110,
		// bottom 70.
		zbarView.setCropRect(new RectF(x, y, x + width, y + height));
	}
	
	/**
	 * The argument must be a LuaImage. Its bitmap is read as a greyscale frame of its width and height.
	 * Returns an empty list when nothing is found.
	 */
	public List<Map<String, Object>> scanImage(Object _image) {
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();

		LuaImage image = (LuaImage)_image;
		Bitmap bitmap = image.getImage();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// the decoder reads a greyscale (Y800) frame, one byte a pixel, as the camera gives it
		int[] argb = new int[width * height];
		bitmap.getPixels(argb, 0, width, 0, 0, width, height);
		byte[] grey = new byte[argb.length];
		for (int i = 0; i < argb.length; i++) {
			// Luma uses weights of 299, 587 and 114 per thousand. White gives 255, and pure red
			// gives 76245 / 1000 = 76. Values above 127 wrap to negative bytes but keep the same
			// eight bits.
			grey[i] = (byte) ((((argb[i] >> 16) & 0xff) * 299 + ((argb[i] >> 8) & 0xff) * 587 + (argb[i] & 0xff) * 114) / 1000);
		}
		// Each symbol found becomes a map of its data and type, and a null set yields the empty
		// list.
		SymbolSet syms = zbarView.decoder(grey, width, height);
		if (syms != null) {
			for (Symbol sym : syms) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("data", sym.getData());
				data.put("type", sym.getType());
				list.add(data);
			}
		}
		return list;
	}

	public void scan(LuaFunction callBack) {

		this.callBack = callBack;

		zbarView.setListener(this);
		final ZbarView zbarView1 = zbarView;
		// Scanning starts only in the success callback. On refusal nothing happens and the stored
		// callback is never called.
		new PermissionHelper().checkPermission(CAPManager.getCurrentActivity(),
                new PermissionHelper.PermissionHelperListener() {
                    @Override
                    public void getPermissionSuccess(int type) {
                        zbarView1.scan();
                    }

                    @Override
                    public void getPermissionFail(int type) {

                    }
                }, PermissionHelper.CAMERA);

	}
	public PageSandbox getTopPageSandbox(){
		AppSandbox appSandbox = OSUtils.getSandbox(state);

		List<PageSandbox> arrayList = appSandbox.getPageSandboxs();
		if (arrayList == null || arrayList.size() < 1){
			return null;
		}else {

			// The last sandbox in the list counts as the top page. A null or empty list gives
			// null.
			return arrayList.get(arrayList.size() - 1);
		}
	}
	public void createView( final Map<String,Object> overlay){

		final PageSandbox pageSandbox = getTopPageSandbox();
		final AbstractUIWidget widget  = WidgetFactory.createWidget(ModelDataFactory.parse(overlay) , pageSandbox);
		Resources rs = CAPManager.getResources();
		final ScreenScale matchScale = pageSandbox.getAppSandbox().scale;

		// The widget is measured against the full screen, with pixel sizes converted into the
		// app's reference units.
		final ERect contentRect = new ERect(0 , 0,
				matchScale.getRefLength(rs.getDisplayMetrics().widthPixels),
				matchScale.getRefLength(rs.getDisplayMetrics().heightPixels));

		if(widget != null) {
			if(!CAPManager.isMainThread()) {
				CAPManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						widget.suspendLayout();
						widget.setDataProvider(overlay);
						widget.resumeLayout();
						ERect rect = widget.measureRect(contentRect.getSize());
						widget.setCurrentRect(rect);
						widget.createView();
						widget.reloadRect();
						// An Android view can have only one parent, so it is detached before the
						// scanner takes it as the overlay.
						if (widget.innerView().getParent() != null){
							((ViewGroup)widget.innerView().getParent()).removeView(widget.innerView());
						}

						zbarView.setOverlayView(widget.innerView());
					}
				});
			} else {
					widget.suspendLayout();
					widget.setDataProvider(overlay);
					widget.resumeLayout();
					ERect rect = widget.measureRect(contentRect.getSize());
					widget.setCurrentRect(rect);
					widget.createView();
					widget.reloadRect();

					if (widget.innerView().getParent() != null){
						((ViewGroup)widget.innerView().getParent()).removeView(widget.innerView());
					}
				zbarView.setOverlayView(widget.innerView());

			}
		}

	}

	@Override
	public void scanSuccess(Object obj) {
		// Receives this service and the scan result. Without an earlier scan call there is no
		// callback and the result is dropped.
		if (callBack != null && callBack instanceof LuaFunction) {
			callBack.executeWithoutReturnValue(this, obj);
		}
	}

	@Override
	public void scanFail() {
	}

	public void take() {

	}

	public void setGbk(boolean useGbk) {
	}

	@Override
	public LuaTable toLuaTable() {
		return null;
	}

	@Override
	public boolean singleton() {
		return true;
	}



}
