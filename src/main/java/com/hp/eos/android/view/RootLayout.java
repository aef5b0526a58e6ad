/*
 * Watches its own layout passes to detect two window changes and reports them through the attached
 * GlobalSandbox. A change of the right edge (landscape) or bottom edge (portrait) by exactly the
 * navigation bar size is reported to the device service as the bar hidden or shown, followed by a
 * page rect reload. A large change in how much of the window is covered below the visible frame is
 * dispatched as keyboard rect events. Only the edge recording runs until setGlobalSandbox is
 * called.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.event.notification.KeyboardRectChangedEvent;
import com.hp.eos.android.event.notification.KeyboardRectWillChangedEvent;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.DeviceServiceImpl;

public class RootLayout extends RelativeLayout {
	public RootLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public RootLayout(Context context) {
		super(context);

		init();
	}
	public void init() {
		navBarHeight = getNavigationBarHeight(getContext());
		Resources res = getContext().getResources();
		int widthId = res.getIdentifier("navigation_bar_width", "dimen", "android");
		// 0 when the system defines no navigation bar width, which turns the landscape check off.
		navBarWidth = widthId > 0 ? res.getDimensionPixelSize(widthId) : 0;
	}
	public int layoutbottom;
	public int layoutRight;
	/**
	 * oldt is the last reported keyboard height; oldHight is the full height the covered area is
	 * measured against.
	 */
	int oldt;
	int oldHight;
	public int navBarHeight;
	int navBarWidth;
	public GlobalSandbox globalSandbox;
	/**
	 * Reference edges for the navigation bar checks, taken from the first sandboxed layout in each
	 * orientation.
	 */
	int oldHBottom;
	int oldWBottom;
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, final int b) {
		super.onLayout(changed, l, t, r, b);
		layoutbottom = b;
		layoutRight = r;
		if (getGlobalSandbox() == null) {
			return;
		}
		if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
			if (oldWBottom == 0) {
				oldWBottom = r;
			}

			// Only a change of exactly the bar width counts. Growth means the bar was hidden,
			// shrinking means it was shown.
			if (navBarWidth > 0 && Math.abs(r - oldWBottom) == navBarWidth) {
				// The reference edge moves only when the change was reported, so without a device
				// service later passes keep comparing against the old edge.
				if (globalSandbox.deviceService != null) {
					if (r - oldWBottom > 0) {
						globalSandbox.deviceService.setNavigationBarHidden(true);
						globalSandbox.pageContainer.reLoadRect();
					} else {
						globalSandbox.deviceService.setNavigationBarHidden(false);
						globalSandbox.pageContainer.reLoadRect();
					}
					oldWBottom = r;
				}
			}
		} else {
			if (oldHBottom == 0) {
				oldHBottom = b;
			}
			if (navBarHeight > 0 && Math.abs(b - oldHBottom) == navBarHeight) {
				if (globalSandbox.deviceService != null) {
					if (b - oldHBottom > 0) {
						globalSandbox.deviceService.setNavigationBarHidden(true);
						globalSandbox.pageContainer.reLoadRect();
					} else {
						globalSandbox.deviceService.setNavigationBarHidden(false);
						globalSandbox.pageContainer.reLoadRect();
					}
					oldHBottom = b;
				}
			}
		}
		
			Rect r1 = new Rect();
			// 获取屏幕的可用的区域
			getWindowVisibleDisplayFrame(r1);
			int statusbar = r1.top;
			int h = r1.bottom;
			
			// Full height taken once, as root view height plus status bar height.
			if (oldHight == 0) {
				oldHight = getRootView().getHeight();
				oldHight = oldHight + DeviceServiceImpl.getstatusBarHeight();
			}

			// Covered height is oldHight minus visible bottom minus status bar. Example: oldHight
			// 1920, status bar 60 and visible bottom 1100 give 760. Coming from 0, the change
			// exceeds 200, so oldt becomes 760 and the rect starts at y 1040 with height 760. When
			// the covered height falls, oldt resets to 0.
			if (oldt != oldHight - h - statusbar) {
				if (Math.abs(oldHight - h - statusbar - oldt) > 200) {
					// A change equal to the difference between screen height and width is not
					// reported as a keyboard change.
					if (Math.abs(oldHight - h - statusbar - oldt) != Math.abs(getResources().getDisplayMetrics().heightPixels - getResources().getDisplayMetrics().widthPixels)) {
						if (oldt > oldHight - h - statusbar) {
							oldt = 0;
						} else {
							oldt = oldHight - h - statusbar;
						}
						final ERect rect = new ERect(l, h - statusbar, r - l, oldt);
						// Both events carry the same rect and are dispatched in order on a new
						// thread rather than the UI thread.
						new Thread() {
							public void run() {
								KeyboardRectChangedEvent event = new KeyboardRectChangedEvent(rect);
								getGlobalSandbox().dispatchEvent(event);
								
								KeyboardRectWillChangedEvent event1 = new KeyboardRectWillChangedEvent(rect);
								getGlobalSandbox().dispatchEvent(event1);
							};
						}.start();
					}
				}
			}
			
		
	}

	public static int getNavigationBarHeight(Context context) {
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		// The id is used without a zero check, so getDimensionPixelSize throws
		// Resources.NotFoundException when the system has no such dimen; init calls this from both
		// constructors.
		int height = resources.getDimensionPixelSize(resourceId);
		return height;
	}

	public GlobalSandbox getGlobalSandbox() {
		return globalSandbox;
	}

	public void setGlobalSandbox(GlobalSandbox globalSandbox) {
		this.globalSandbox = globalSandbox;
	}

}
