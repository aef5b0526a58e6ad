package com.hp.eos.android.sandbox;

import android.util.Log;

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.event.PageLifecycle;
import com.hp.eos.android.model.ScriptModel;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.luajava.ILuaReference;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaJavaClosure;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.proxy.LuaProxyBuilder;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang.NullArgumentException;

/**
 * Each page runs its scripts in its own environment table. Reads fall back to the shared _GA
 * table, and writes are kept in the environment's metatable.
 */
public class PageSandbox extends DefaultSandbox implements PageSandboxDelegate {

	private AppSandbox appSandbox;
	private PageModel pageModel;
	private final String scopeId;
	public int envRef;

	private String mFontName;
	private PageController mPageController;
	public PageLifecycle lifecycle;
	private PagePanel page;

	/**
	 * button double click time<br/>
	 * default is 100.
	 */
	private int buttonDoubleClickTime = 100;

	public PageSandbox(AppSandbox appSandbox, PageModel pageModel) {
		super();
		if (appSandbox == null) {
			throw new NullArgumentException("appSandbox");
		}
		if (pageModel == null) {
			throw new NullArgumentException("pageModel");
		}
		this.appSandbox = appSandbox;
		this.pageModel = pageModel;
		// Example: app "demo" with page "home" gives scope id "demo:home".
		this.scopeId = getAppId() + ":" + pageModel.getId();
		LuaState L = appSandbox.getLua();
		// Holds the shared Lua state until destroy releases it with decrRef. The lock guards the
		// stack work below until unlock.
		L.incrRef();
		L.lock();
		L.newTable();
		// env
		L.pushValue(-1);
		// env env
		L.setField(-2, "_G");
		// env
		L.pushObject(this);
		L.setField(-2, "sandbox");
		// env
		L.newTable();
		// env mt
		L.getGlobal("_GA");
		// env mt _GA
		L.setField(-2, "_GA");
		// env mt
		L.pushJavaClosure(new LuaJavaClosure() {

			// Reads look in the metatable first, where __newindex stores page values, then in _GA.
			// The metatable also holds __index, __newindex, _GA and _MT, so reading those names
			// returns them, and a page value stored under one of them replaces it.
			@Override
			public int closeure(LuaState L) {
				// t k
				L.getMetaTable(1);
				// t k mt
				L.pushValue(2);
				// t k mt k
				L.getTable(-2);
				// t k mt v
				if (L.isNil(-1)) {
					L.pop(1);
					// t k mt
					L.getField(3, "_GA");
					// t k mt _GA
					L.pushValue(2);
					// t k mt _GA k
					L.getTable(-2);
					// t k mt _GA v
				}
				return 1;
			}

		});
		L.setField(-2, "__index");
		L.pushJavaClosure(new LuaJavaClosure() {

			// Writes to keys missing from env land in the metatable. Env keeps only _G and
			// sandbox, so every later write to the same key passes through here again.
			@Override
			public int closeure(LuaState L) {
				// t k v
				L.getMetaTable(1);
				// t k v mt
				// release the reference held by the value being replaced (string keys only)
				if (L.type(2) == 4) {
					L.pushValue(2);
					// t k v mt k
					L.getTable(4);
					// t k v mt old
					if (L.isJavaObject(-1)) {
						Object st = L.toObject(-1);
						// A Java object assigned again to the same key keeps its reference.
						if (!L.isJavaObject(3) || L.toObject(3) != st) {
							if (st instanceof ILuaReference) {
								ILuaReference ref = (ILuaReference) st;
								// -2 marks an already released reference. Only references made in
								// this root state are freed, in the environment table recorded for
								// them.
								if (ref.getRef() != -2 && ref.getRefState().equals(L.rootState())) {
									L.rawGetI(LuaState.LUA_REGISTRYINDEX, ref.getEnvRef());
									// t k v mt old refEnv
									L.LunRef(-1, ref.getRef());
									L.pop(1);
									ref.setRef(-2, null);
								}
							}
						}
					}
					L.pop(1);
				}
				L.pushValue(2);
				// t k v mt k
				L.pushValue(3);
				// t k v mt k v
				L.setTable(4);
				// t k v mt
				return 0;
			}

		});
		// env mt closure
		L.setField(-2, "__newindex");
		// env mt
		L.pushValue(-1);
		// env mt mt
		L.setField(-3, "_MT");
		// env mt
		L.setMetaTable(-2);
		// env
		envRef = L.Lref(LuaState.LUA_REGISTRYINDEX);
		L.unlock();
		// The lifecycle proxy is bound to this page's environment through envRef.
		lifecycle = (PageLifecycle) LuaProxyBuilder.buildProxy(PageLifecycle.class, L, envRef);
	}

	public PageController getPageController() {
		return mPageController;
	}

	public void setPageController(PageController mPageController) {
		this.mPageController = mPageController;
	}

	@Override
	public String getScopeId() {
		return scopeId;
	}

	@Override
	public String getPageId() {
		return pageModel.getId();
	}

	@Override
	@Deprecated
	public String getAppPath() {
		return appSandbox.getAppPath();
	}

	@Override
	@Deprecated
	public String getDataPath() {
		return appSandbox.getDataPath();
	}

	@Override
	public String getAppId() {
		return appSandbox.getAppId();
	}

	@Override
	public String getAppVersion() {
		return appSandbox.getAppVersion();
	}

	public void loadScripts() {
		// Scripts run in list order, each in this page's environment, so their globals go into the
		// page rather than the app.
		for (ScriptModel script : pageModel.getScripts()) {
			String src = script.getSrc();
			File file = appSandbox.resolveFile(src);
			// A missing script file is logged and skipped, and the remaining scripts still run.
			if (!file.exists()) {
				Log.d(TAG, file.getAbsolutePath() + " does not exist!");
			} else {

				// eval script files
				appSandbox.getLua().runFileAtPath(file.getAbsolutePath(), envRef);

			}

		}
	}

	/**
	 * @return the buttonDoubleClickTime
	 */
	public int getButtonDoubleClickTime() {
		return buttonDoubleClickTime;
	}

	/**
	 * @param buttonDoubleClickTime
	 *            the buttonDoubleClickTime to set
	 */
	public void setButtonDoubleClickTime(int buttonDoubleClickTime) {
		this.buttonDoubleClickTime = buttonDoubleClickTime;
	}

	
	@Override
	public AppSandbox getAppSandbox() {
		return this.appSandbox;
	}
	
	/**
	 * get global sandbox
	 */
	@Override
	public GlobalSandbox getGlobalSandbox() {
		return appSandbox.getGlobalSandbox();
	}

	public File getRawFile(String resName) {
		return appSandbox.getRawFile(resName);
	}

	public File getFolder(String path) {
		return appSandbox.getFolder(path);
	}

	public File getFile(String path) {
		return appSandbox.getFile(path);
	}

	public File resolveRawFile(String uri) {
		return appSandbox.resolveRawFile(uri);
	}

	public File resolveFile(String path) {
		// Only this delegate checks for a destroyed sandbox and returns null. The others use
		// appSandbox directly, which destroy sets to null.
		return appSandbox != null ? appSandbox.resolveFile(path) : null;
	}
	
	public File getDataFolder(String path) {
		return appSandbox.getDataFolder(path);
	}

	public File getDataFile(String path) {
		return appSandbox.getDataFile(path);
	}

	public void runLuaBufferDirect(final String buff, final String chunkname) {
		appSandbox.runLuaBufferDirect(buff, chunkname, envRef);
	}

	public void runLuaDataDirect(final byte[] buff, final String chunkname) {
		appSandbox.runLuaDataDirect(buff, chunkname, envRef);
	}

	public void execute(final LuaFunction func, final Object... args) {
		executeDirect(func, args);
	}

	public void executeDirect(final LuaFunction func, final Object... args) {
		func.executeWithoutReturnValue(args);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public String toString() {
		return String.format("<PageSandbox id=%s appId=%s>", getPageId(), getAppId());
	}

	@Override
	public void destroy() {
		// Repeated calls return at once, because the flag is set before any teardown.
		if (isDestory) {
			return;
		}
		isDestory = true;
		appSandbox.removePageSandbox(this);
		LuaState L = appSandbox.getLua();
		// Without a Lua state there is nothing to release, so only the Java references are
		// dropped.
		if (L == null) {
			appSandbox = null;
			lifecycle = null;
			return;
		}
		L.lock();
		int top = L.getTop();
		L.rawGetI(LuaState.LUA_REGISTRYINDEX, envRef);
		int env = L.getTop();
		L.getMetaTable(-1);
		// env _MT
		int _MT = L.getTop();
		// Keys are collected first and cleared afterwards, so the table is not changed while next
		// walks it.
		ArrayList<Object> keys = new ArrayList<Object>();
		L.pushNil();
		// env _MT nil
		while (L.next(_MT) != 0) {
			// env _MT k v
			keys.add(L.toObject(-2));
			// env _MT k v
			L.pop(1);
			// env _MT k
		}
		for (Object key : keys) {
			// env _MT
			L.pushObject(key);
			// env _MT k
			L.pushNil();
			// env _MT k nil
			L.setTable(_MT);
			// env _MT
		}
		// env _MT
		L.pop(1);

		// env

		L.pushNil();
		// env nil
		L.setMetaTable(env);
		// With the metatable detached above, clearing env below does not run the __newindex
		// closure or release references.
		keys.clear();

		L.pushNil();
		// env nil
		while (L.next(env) != 0) {
			keys.add(L.toObject(-2));
			L.pop(1);
		}

		for (Object key : keys) {
			// env
			L.pushObject(key);
			// env k
			L.pushNil();
			// env k nil
			L.setTable(env);
			// env
		}

		// Restores the stack to its size on entry, dropping env and anything else pushed above.
		L.setTop(top);
		// After release, envRef is set to -2, the same value __newindex uses for a released
		// reference.
		L.LunRef(LuaState.LUA_REGISTRYINDEX, envRef);
		envRef = -2;
		// The DESTROYED flag goes into the same table envRef was stored in, not into the page
		// environment.
		L.pushBoolean(true);
		// true
		L.setField(LuaState.LUA_REGISTRYINDEX, "DESTROYED");
		L.unlock();
		// The full collection runs after unlocking. decrRef balances incrRef from the constructor.
		L.gc(LuaState.LUA_GC.LUA_GCCOLLECT, 0);
		L.decrRef();

		appSandbox = null;
		lifecycle = null;
		mPageController = null;
	}

	public PageModel getPageModel() {
		return pageModel;
	}

	public void pushGlobalObject(String name, Object obj) {
		LuaState L = appSandbox.getLua();
		// Unless name is _G or sandbox, the write goes through __newindex, so the value is kept in
		// the metatable and any Java reference it replaces is released. No lock is taken here,
		// unlike the constructor and destroy.
		L.rawGetI(LuaState.LUA_REGISTRYINDEX, envRef);
		// env
		L.pushObject(obj);
		// env obj
		L.setField(-2, name);
		L.pop(1);
	}
	
	public PagePanel getPage() {
		return page;
	}

	public void setPage(PagePanel page) {
		this.page = page;
	}
	

	@Override
	public float getScale() {
		return appSandbox.getScale();
	}

	@Override
	public float getFontScale() {
		return appSandbox.getFontScale();
	}
	

	@Override
	public LuaTable toLuaTable() {
		// Adds app and scope fields to the base table. The deprecated app and data paths are still
		// exported.
		LuaTable table = super.toLuaTable();
		table.map.put("appId", getAppId());
		table.map.put("appVersion", getAppVersion());
		table.map.put("appPath", getAppPath());
		table.map.put("dataPath", getDataPath());
		table.map.put("scopeId", getScopeId());
		return table;
	}

	public LuaState getState() {
		return appSandbox.getLua();
	}

	@Override
	public String _LUA_resolveFile(String uri) {
		return appSandbox._LUA_resolveFile(uri);
	}
	
	@Override
	public int eval(String buffer) {
		runLuaBufferDirect(buffer, null);
		// Always returns 1, whatever the script did.
		return 1;
	}

	public String getFontName() {
		return mFontName;
	}

	public void setFontName(String mFontName) {
		this.mFontName = mFontName;
	}

	
}
