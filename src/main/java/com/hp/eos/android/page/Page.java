/*
 * Hosts one page's view tree under an EOSLayout root. The first onCreated reads page and app
 * metadata to set up the status bar, font and double-click time. It then builds the root
 * ViewWidget from the page layout, sizes it to the scaled app window and runs the page's script
 * hook. Later changes to orientation, the navigation bar or the status bar (delivered through
 * onChange) recompute contentSize and call reloadSize, which needs rootWidget to exist. The
 * created and front flags keep creation and front/back transitions from repeating.
 */
package com.hp.eos.android.page;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.data.EOSList;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.model.StatusBarModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.service.DeviceServiceImpl;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.ViewWidget;

import java.util.Map;

public class Page extends AbstractPagePanel implements DeviceService.OnStatusBarChangeListener{
	private EOSLayout root;
	public ViewGroup group;
	protected ViewWidget<ViewModel> rootWidget;
	/**
	 * The status bar state this page wants. It starts from the global hidden-navigation setting
	 * and is pushed to the device service each time the page comes to the front.
	 */
	public StatusBarModel mCurrentStatusBarStatus;

	private ESize contentSize;
	/**
	 * The orientation recorded at construction or at the last handled configuration change,
	 * compared later to detect rotation.
	 */
	private int orientation;
	private GlobalSandbox globalSandbox;
	private DeviceService deviceService;

	public Page(PageModel pageModel, PageSandbox pageSandbox) {
		super(pageModel, pageSandbox);
		mCurrentStatusBarStatus = new StatusBarModel();
		mCurrentStatusBarStatus.isHiddenNav = CAPManager.isIsHiddenNav();
		root = new EOSLayout(this.pageSandbox.getGlobalSandbox().getContext());
		orientation = this.root.getResources().getConfiguration().orientation;
		globalSandbox = pageSandbox.getGlobalSandbox();
		deviceService = this.globalSandbox.deviceService;
	}
	/**
	 * Set during onCreated: a defaultFontName in page metadata wins over the first entry of the
	 * app metadata's defaultFontName list.
	 */
	private String fontName;

	@Override
	public void setContentSize(ESize value) {
		contentSize = value;
		// Before creation rootWidget may not exist yet, so the size is only stored and applied
		// later.
		if (created) {
			reloadSize(value);
		}
	}

	public void reloadSize(ESize size) {
		// Measures the widget tree against the given size, then places it at the origin with
		// exactly the measured size. For example, a measured 320x640 becomes the rect (0, 0, 320,
		// 640) before reloadRect applies it.
		ERect totalSize = rootWidget.measureRect(size);
		rootWidget.setCurrentRect(new ERect(0, 0, totalSize.width,
				totalSize.height));
		rootWidget.reloadRect();
	}

	@Override
	public void onCreated() {
		if (!created) {
			Log.d(TAG, "page:create - new log" + this);
			long start = System.currentTimeMillis();

			if (pageSandbox != null) {
				pageSandbox.loadScripts();
			}

			// group is the root's parent at this moment and later receives the status bar padding,
			// so the root should already be attached to its container.
			group = (ViewGroup) root.getParent();

			if (rootWidget == null) {
				ViewModel layout = pageModel.getLayout();
				if (layout == null) {
					layout = new ViewModel();
				}

				// 判断是否初始设置透明状态栏
				Map<String, String> metaData = pageModel.getMetadatas();
				String statusBarHiddenStr = metaData.get("statusBarHidden");
				String statusBarStyleStr = metaData.get("statusBarStyle");
				String statusBarTransparentStr = metaData
						.get("statusBarTransparent");
				String statusBarDoubleClickTime = metaData
						.get("DoubleClickTime");

				if ( pageSandbox.getAppSandbox().getMap(
						"metadata") != null &&pageSandbox.getAppSandbox().getMap(
								"metadata").get("defaultFontName") != null){
					Object defaultFontObj = pageSandbox.getAppSandbox()
							.getMap("metadata").get("defaultFontName");
					if (defaultFontObj instanceof EOSList) {
						EOSList fontlist = (EOSList) defaultFontObj;
						if (fontlist.size() > 0) {
							fontName = String.valueOf(fontlist.get(0));
						}
					}
				}

				if (metaData.containsKey("defaultFontName")) {
					fontName = metaData.get("defaultFontName");
				}
				pageSandbox.setFontName(fontName);

				
				// When the global flag allows it, a layout with a fixed top padding of zero forces
				// a transparent status bar.
				if (CAPManager.isSupportPaddingTopModel && layout.getPaddingTop() != null
						&& layout.getPaddingTop().isFixedValue()
						&& layout.getPaddingTop().value == 0) {
					statusBarTransparentStr = "true";
				}
				// Boolean.valueOf treats a missing entry as false, so absent keys mean a visible,
				// opaque status bar.
				mCurrentStatusBarStatus.isHidden = Boolean
						.valueOf(statusBarHiddenStr);
				// Any style other than StatusBarStyleDefault maps to light content. With no style
				// in metadata, the device service's current style is used, falling back to light
				// content if that is empty.
				if (statusBarStyleStr != null) {
					if ("StatusBarStyleDefault".equals(statusBarStyleStr)) {
						mCurrentStatusBarStatus.style = "style.default";
					} else {
						mCurrentStatusBarStatus.style = "style.lightcontent";
					}
				}
				if (TextUtils.isEmpty(mCurrentStatusBarStatus.style)) {
					mCurrentStatusBarStatus.style = this.deviceService
							.getStatusBarStyle();
					if (TextUtils.isEmpty(mCurrentStatusBarStatus.style)) {
						mCurrentStatusBarStatus.style = "style.lightcontent";
					}
				}
				// For an opaque, visible bar, content is pushed down by the status bar height
				// (only when there is an action bar) and scripts see statusBarEnable false.
				// Otherwise scripts see true and the transparent flag is recorded.
				if (!Boolean.valueOf(statusBarTransparentStr)
						&& !mCurrentStatusBarStatus.isHidden) {
					if (globalSandbox.hasActionBar()) {
						group.setPadding(0, DeviceServiceImpl
								.getstatusBarHeight(), 0, 0);
					}

					pageSandbox.put("statusBarEnable", false);
				} else {
					pageSandbox.put("statusBarEnable", true);
					mCurrentStatusBarStatus.isTransparent = Boolean
							.valueOf(statusBarTransparentStr);
				}
				if (!TextUtils.isEmpty(statusBarDoubleClickTime)) {
					// A non-numeric DoubleClickTime makes parseInt throw NumberFormatException out
					// of onCreated.
					pageSandbox.setButtonDoubleClickTime(Integer
							.parseInt(statusBarDoubleClickTime));
				}

				rootWidget = new ViewWidget<ViewModel>(layout, root,
						pageSandbox);
				// Exposes the root widget to scripts under its itemId, or under _root when the
				// layout has none.
				if (layout.itemId != null) {
					pageSandbox.pushGlobalObject(layout.itemId, rootWidget);
				} else {
					pageSandbox.pushGlobalObject("_root", rootWidget);
				}
				// The window size depends on the status bar flags set above and is then converted
				// to the app's reference scale.
				contentSize = pageSandbox
						.getAppSandbox()
						.scale
						.getRefSize(
								deviceService
										.getAppWindowSize(
												mCurrentStatusBarStatus.isHidden, mCurrentStatusBarStatus.isTransparent));

				reloadSize(contentSize);

				rootWidget.createView();

			}
			this.deviceService.setStatusBarModelListener(this);

			if (rootWidget == null) {
				return;
			}
			if (pageSandbox != null) {
				try {
					pageSandbox.lifecycle.onCreated(context);
				} catch (LuaErrorException e) {
				}
			}

			// After the script hook, the size is recomputed from the current status bar flags only
			// if the orientation still matches the recorded one; otherwise the earlier contentSize
			// is reused.
			if (orientation == root.getResources().getConfiguration().orientation) {
				contentSize = pageSandbox
						.getAppSandbox()
						.scale
						.getRefSize(
								deviceService
										.getAppWindowSize(mCurrentStatusBarStatus.isHidden, mCurrentStatusBarStatus.isTransparent));
			}

			reloadSize(contentSize);

			created = true;
		}
	}

	@Override
	public void onConfigurationChanged() {
		// Only a real orientation change triggers resizing. This path takes the window size
		// without passing the status bar flags.
		if (orientation != this.root.getResources().getConfiguration().orientation) {
			contentSize = pageSandbox.getAppSandbox().scale
					.getRefSize(deviceService.getAppWindowSize());
			orientation = root.getResources().getConfiguration().orientation;
			reloadSize(contentSize);
		}
	}

	@Override
	public void reLoadRect() {
		// Returns early before the widget exists or after destroy nulls the sandbox; otherwise it
		// re-measures from the current window size and status bar flags.
		if (rootWidget == null) {
			return;
		}

		if (pageSandbox == null) {
			return;
		}
		contentSize = pageSandbox.getAppSandbox().scale
				.getRefSize(deviceService.getAppWindowSize(mCurrentStatusBarStatus.isHidden, mCurrentStatusBarStatus.isTransparent));
		reloadSize(contentSize);
	}

	public boolean isFront() {
		return front;
	}

	@Override
	public void onFront() {
		if (!front) {

			long start = System.currentTimeMillis();

			// If the navigation bar visibility changed while the page was away, the page is
			// resized and the new state is recorded.
			if(deviceService.getNavigationBarHidden() != mCurrentStatusBarStatus.isHiddenNav){
				this.reLoadRect();
				mCurrentStatusBarStatus.isHiddenNav = deviceService.getNavigationBarHidden();
			}
			if (rootWidget != null) {
				// Pushes this page's status bar state to the device service, with the page as
				// listener, before the widgets and the script hook are told.
				this.deviceService.setStatusBarModel(
						mCurrentStatusBarStatus, this);
				rootWidget.onFront();
			}

			super.onFront();

			front = true;
			Log.d(TAG, "page:onFront - use time new log ----"
					+ (System.currentTimeMillis() - start) + "===" + this);
		}
	}

	@Override
	public void onBackend() {
		// Only a page that is in front is sent to the background, and front is cleared after the
		// widgets and the script hook have run.
		if (isFront()) {
			Log.d(TAG, "page:backend - " + this);
			if (rootWidget != null) {
				rootWidget.onBackend();
			}

			super.onBackend();

			front = false;
		}
	}

	@Override
	public void onDestroy() {
		// Widgets are destroyed only if creation finished; the base class then releases the icons
		// and the sandbox.
		if (isCreated()) {
			Log.d(TAG, "page:destory - " + this);
			if (rootWidget != null) {
				rootWidget.onDestroy();
			}
		}
		globalSandbox = null;
		super.onDestroy();
	}

	@Override
	public View getView() {
		return root;
	}

	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder();
		builder.append("<").append(Page.class.getName());
		builder.append(" model=").append(pageModel);
		builder.append(">");
		return builder.toString();
	}

	@Override
	public void onChange(StatusBarModel model) {
		// Each branch changes the padding and re-measures only when the current top padding
		// differs from the target: zero when the bar is hidden or transparent, and the status bar
		// height when it is visible and opaque.
		ESize contentSize = deviceService.getAppWindowSize();
		if (model.isHidden) {
			if(group.getPaddingTop()!=0){
				group.setPadding(0, 0, 0, 0);
				this.contentSize = pageSandbox
						.getAppSandbox()
						.scale
						.getRefSize(contentSize);
				reloadSize(this.contentSize);
			}
		} else {
			if (!model.isTransparent) {
				if (group.getPaddingTop() != DeviceServiceImpl
						.getstatusBarHeight()) {
					// Without an action bar the padding stays unchanged, yet the size is still
					// reloaded.
					if (globalSandbox.hasActionBar()) {
						group.setPadding(0, DeviceServiceImpl
								.getstatusBarHeight(), 0, 0);
					}
					this.contentSize = pageSandbox
							.getAppSandbox().scale.getRefSize(
									contentSize);
					reloadSize(this.contentSize);
				}
			} else {
				if(group.getPaddingTop()!=0){
					group.setPadding(0, 0, 0, 0);
					this.contentSize = pageSandbox
							.getAppSandbox().scale.getRefSize(contentSize);
					reloadSize(this.contentSize);
				}
			}
		}
		// The incoming flags are recorded even when no resize happened, so later size computations
		// use them.
		mCurrentStatusBarStatus.isHidden = model.isHidden;
		mCurrentStatusBarStatus.isTransparent = model.isTransparent;
		
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
}
