/*
 * Base page that holds the page model, its script sandbox, icons and title, and forwards each
 * lifecycle callback to the sandbox's lifecycle object. Lua errors raised by those hooks are
 * swallowed, so a failing script hook does not stop the caller. Once onDestroy nulls the sandbox,
 * later callbacks do nothing or fall back to defaults.
 */
package com.hp.eos.android.page;

import android.app.Activity;
import android.graphics.Bitmap;

import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.sandbox.PageSandbox;

public abstract class AbstractPagePanel implements PagePanel {
	protected final String TAG = getClass().getSimpleName();

	protected PageSandbox pageSandbox;
	protected PageModel pageModel;
	protected AppContext context;

	// 当前是否已经create过
	protected boolean created = false;

	protected Bitmap iconNormal;
	protected Bitmap iconHighlight;
	protected String title;
	protected boolean main;
	protected boolean front = false;
	protected Activity activity;

	public AbstractPagePanel() {
	}

	public boolean isCreated() {
		return created;
	}

	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public AbstractPagePanel(PageModel pageModel, PageSandbox pageSandbox) {
		this();
		this.pageModel = pageModel;
		this.pageSandbox = pageSandbox;
	}

	public boolean isMain() {
		return main;
	}

	@Override
	public void setMain(boolean main) {
		this.main = main;
	}

	@Override
	public PageSandbox getPageSandbox() {
		return this.pageSandbox;
	}

	@Override
	public void onCreated() {
		// Scripts are loaded before the created hook fires. This base version never sets created,
		// so subclasses must track that flag themselves.
		if (pageSandbox == null)
			return;

		pageSandbox.loadScripts();
		try {
			pageSandbox.lifecycle.onCreated(context);
		} catch (LuaErrorException e) {
		}
	}

	@Override
	public void onDestroy() {
		// Each icon is recycled once and then nulled, so a second onDestroy skips it.
		pageModel = null;
		if (iconNormal != null && !iconNormal.isRecycled()) {
			iconNormal.recycle();
			iconNormal = null;
		}
		if (iconHighlight != null && !iconHighlight.isRecycled()) {
			iconHighlight.recycle();
			iconHighlight = null;
		}

		if (pageSandbox != null) {
			try {
				// The script hook runs before the sandbox is destroyed. The sandbox is then nulled
				// so later callbacks skip it.
				pageSandbox.lifecycle.onDestroy();
			} catch (LuaErrorException e) {
			}
			pageSandbox.destroy();
			pageSandbox = null;
		}
	}

	@Override
	public void onFront() {
		if (pageSandbox != null) {
			try {
				pageSandbox.lifecycle.onFronted();
			} catch (LuaErrorException e) {
			}
		}

	}

	@Override
	public void setContext(AppContext context) {
		this.context = context;
	}

	@Override
	public void onBackend() {
		if (pageSandbox != null) {
			try {
				// Going to the background fires the same script hook as onIdle.
				pageSandbox.lifecycle.onIdle();
			} catch (LuaErrorException e) {
			}
		}
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public boolean interceptNavBack() {
		try {
			// Having no sandbox and hitting a script error both mean the back navigation is not
			// intercepted.
			return pageSandbox != null
					&& pageSandbox.lifecycle.interceptNavBack();
		} catch (LuaErrorException e) {
			return false;
		}
	}

	@Override
	public boolean onNavBack() {
		// Returns true when there is no sandbox or the script fails; otherwise the script's answer
		// decides.
		if (pageSandbox == null)
			return true;

		try {
			return pageSandbox.lifecycle.onNavBack();
		} catch (LuaErrorException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void onIdle() {
		if (pageSandbox != null) {
			try {
				pageSandbox.lifecycle.onIdle();
			} catch (LuaErrorException e) {
			}
		}
	}

	@Override
	public PageModel getModel() {
		return pageModel;
	}

	@Override
	public Activity getActivity() {
		return activity;
	}
}
