/*
 * Hosts a nested page stack inside a view. initWidget gives the view a random id not yet in the
 * shared ids list and builds a SubPageControllerImpl on the activity's support FragmentManager for
 * that id. If the model names an app, it pushes that app's page once the first layout pass
 * completes. The navigation methods turn a context map into an AppContext and an Action, then post
 * the controller call to the UI thread through CAPManager.runOnUiThread. As the SizeManager, the
 * widget reports its own rect, or the app window size when there is no rect, and onDestroy pops
 * every page.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ViewTreeObserver;

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.model.FrameModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.cframe.SubPageControllerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FrameWidget extends ViewWidget<FrameModel> implements FrameWidgetDelegate, SizeManager {

	private PageController pageController;
	private FragmentManager fragmentManger;

	public FrameWidget(FrameModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);

	}

	public FrameWidget(FrameModel model, EOSLayout container, PageSandbox pageSandbox) {
		super(model, container, pageSandbox);
	}

	/**
	 * Static, so ids are shared by every FrameWidget in the process. initWidget appends to this
	 * list and no code in this class removes entries.
	 */
	public static List<Integer> ids = new ArrayList<Integer>();

	@Override
	protected void onCreateView(Context context) {
		super.onCreateView(context);
		initWidget();
	}

	public int getCId() {
		// The draw is in 0 to 99999, and a collision with a recorded id recurses to draw again.
		int i = (int) (Math.random() * 100000);
		if (ids.contains(i)) {
			return getCId();
		} else {
			return i;
		}
	}

	public void initWidget() {
		int viewId = getCId();
		ids.add(viewId);
		view.setId(viewId);
		Context context = pageSandbox.getGlobalSandbox().getContext();
		// The global sandbox context must be a FragmentActivity, or this cast throws.
		fragmentManger = ((FragmentActivity) context).getSupportFragmentManager();
		pageController = new SubPageControllerImpl(fragmentManger, pageSandbox.getGlobalSandbox(), viewId, this);
		if (!StringUtils.isEmpty(model.appId)) {

			// Waits for the container's first layout before pushing the initial page. The listener
			// removes itself, so the push happens only once.
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					Action s = new Action();
					s.setApplicationId(model.appId);
					s.setPageId(model.pageId);
					pageController.push(s);
					view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});

		}
	}

	@Override
	public void switchApp(Map<String, Object> context) {
		final AppContext c = new AppContext(context);
		final Action s = new Action();
		s.setApplicationId(c.getAppId());
		// Unlike pushApp, this marks the action to finish and carries the switchAll flag from the
		// context.
		s.setFinish(true);
		s.setAppContext(c);
		s.setPageId(c.getPageId());
		s.setSwitchAll(c.isSwitchAll());
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pageController.push(s);
			}
		});

	}

	@Override
	public void pushApp(Map<String, Object> context) {
		final AppContext c = new AppContext(context);
		final Action s = new Action();
		s.setApplicationId(c.getAppId());

		s.setPageId(c.getPageId());
		s.setAppContext(c);
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pageController.push(s);
			}
		});

	}

	@Override
	public void popApp(Map<String, Object> context) {
		final AppContext c = new AppContext(context);
		final Action s = new Action();
		s.setApplicationId(c.getAppId());
		s.setPageId(c.getPageId());
		s.setAppContext(c);
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				pageController.popApp(s);
			}
		});

	}

	@Override
	public void popPage(Map<String, Object> context) {
		final AppContext c = new AppContext(context);
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// When toTop is set, the stack is popped to the top. Otherwise a given pageId pops
				// to that page, and with neither the controller does a plain pop.
				if (c.isToTop()) {
					pageController.pop(c.isToTop());
				} else if (c.getPageId() != null) {
					Action s = new Action();
					s.setApplicationId(c.getAppId());
					s.setPageId(c.getPageId());
					s.setAppContext(c);
					pageController.popPage(s);
				} else {
					pageController.pop();
				}

			}
		});

	}

	@Override
	public void switchPage(Map<String, Object> context) {
		final AppContext c = new AppContext(context);
		final Action s = new Action();
		// No application id is set, so this only swaps a page.
		s.setPageId(c.getPageId());
		s.setFinish(true);
		s.setAppContext(c);
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pageController.push(s);
			}
		});

	}

	@Override
	public void popAndPushApp(Map<String, Object> context) {
		final AppContext c = new AppContext(context);
		final Action s = new Action();
		s.setPageId(c.getPageId());
		s.setApplicationId(c.getAppId());
		s.setAppContext(c);
		// Only the presence of the popToAppId key is checked here. Without it, the error is logged
		// and nothing is posted.
		if (!c.containsKey("popToAppId")) {
			Log.e(TAG, "need popToAppId");
			return;
		}
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pageController.popAndPushApp(s);
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		pageController.popAll();
	}

	ERect oldRect;

	@Override
	public void reloadRect() {
		super.reloadRect();
		// 判断容器大小是否变化
		if (oldRect != null && oldRect.equals(currentRect)) {
			return;
		}
		if(pageController!=null){
			pageController.reLoadRect();
		}

	}
	ESize rootSize;
	@Override
	public ESize getSize() {
		// A single ESize is reused and overwritten with the rect's height and width on each call,
		// so every caller holding it sees later updates.
		ESize size = null;
		if (rect != null) {
			if(rootSize==null){
				 rootSize = new ESize(rect.height, rect.width);
			}
			rootSize.height = rect.height;
			rootSize.width = rect.width;
			size = rootSize;
		} else {
			size = pageSandbox.getGlobalSandbox().deviceService.getAppWindowSize();
		}
		return size;
	}

	public PageController getPageController() {
		return pageController;
	}

	
}
