package com.hp.eos.android.sandbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.image.ImageLoader;
import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.LuaHelper;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.luajava.LuaState;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * An installed app: its folders, its manifest, its Lua state and the sandboxes of its open
 * pages. Paths resolve as "app:///x" (this app's folder), "app://id/x" (another app's),
 * "data:///x" and "data://id/x" (data folders), "file://x" and "/x" (absolute), else relative
 * to this app's folder.
 */
public class AppSandbox extends DefaultSandbox {
    private static final String TAG = AppSandbox.class.getSimpleName();

    /**
     * The shared sandbox that supplies the context, the apps and data roots, and package reads.
     */
    private GlobalSandbox globalSandbox;
    private final Manifest manifest;
    private final File appFolder;
    private final File dataFolder;
    /**
     * Guarded by its own monitor; readers get copies from getPageSandboxs.
     */
    private final List<PageSandbox> pageSandboxs = new ArrayList<PageSandbox>();
    /**
     * Null until initLuaState runs, and again after destroy.
     */
    private LuaState lua;
    public ScreenScale scale;

    public AppSandbox(GlobalSandbox globalSandbox, Manifest manifest, File appFolder, File dataFolder) {
        this.globalSandbox = globalSandbox;
        this.manifest = manifest;
        this.appFolder = appFolder;
        this.dataFolder = dataFolder;
        // The scale is the display width in pixels over the baseline width, so a 1080-pixel screen
        // over a baseline of 360 gives 3. It is computed once here, when the sandbox is built.
        float widthPixels = globalSandbox.getContext().getResources().getDisplayMetrics().widthPixels;
        this.scale = ScreenScale.createScale(widthPixels / globalSandbox.getBaselineWidth(), Float.NaN, Float.NaN);
    }

    /** Bytes from the package, or a file on disk. */
    public static class TLoadData {
        /**
         * Tells whether the reader should use loadBytes or loadFile; readFileByType always sets
         * loadFile.
         */
        public boolean isBytes;
        public byte[] loadBytes;
        public File loadFile;
    }

    public Manifest getManifest() {
        return manifest;
    }

    public String getAppId() {
        return manifest.getAppId();
    }

    public String getAppVersion() {
        return manifest.getVersion();
    }

    public String getAppPath() {
        return appFolder.getAbsolutePath();
    }

    public String getDataPath() {
        return dataFolder.getAbsolutePath();
    }

    @Override
    public String getScopeId() {
        return getAppId();
    }

    @Override
    public AppSandbox getAppSandbox() {
        return this;
    }

    @Override
    public GlobalSandbox getGlobalSandbox() {
        return globalSandbox;
    }

    public float getScale() {
        return scale.getDefaultScale();
    }

    public float getFontScale() {
        return scale.getFontScale();
    }

    /** The app's Lua state, opened on first use for an app the start did not open. */
    public LuaState getLua() {
        // isDestory stops a destroyed app from reopening its state; a failed open is logged and
        // null is returned, so callers must check for null.
        if (lua == null && !isDestory) {
            try {
                initLuaState();
            } catch (IOException e) {
                Log.w(TAG, "Unable to open the Lua state of " + getAppId(), e);
            }
        }
        return lua;
    }

    // ---------------------------------------------------------------- files

    public File getFile(String path) {
        return under(appFolder, path);
    }

    public File getFolder(String path) {
        return under(appFolder, path);
    }

    public File getDataFile(String path) {
        return under(dataFolder, path);
    }

    public File getDataFolder(String path) {
        File folder = under(dataFolder, path);
        // Creates the folder and any missing parents on each call; an existing folder is left as
        // it is.
        folder.mkdirs();
        return folder;
    }

    /** The path in the folder, "." and ".." resolved ("." is the folder itself). */
    private static File under(File folder, String path) {
        // Example: folder /a/app and path "../x/./y" give /a/x/y, because the path is joined to
        // the folder before it is normalized.
        return new File(FilenameUtils.normalizeNoEndSeparator(new File(folder, path).getAbsolutePath()));
    }

    /** A file of the app's "raw" folder. */
    public File getRawFile(String resName) {
        return getFile("raw/" + resName);
    }

    /** Resolves the path, taking a file that stays inside the package out to the disk. */
    public File resolveRawFile(String uri) {
        File file = resolveFile(uri);
        // A null uri gives null without calling FileCache.
        return file == null ? null : FileCache.unpackageFile(file, this);
    }

    public File resolveFile(String uri) {
        if (uri == null) {
            return null;
        }
        if (uri.startsWith("app://")) {
            return under(appFolder, globalSandbox.getAppsRoot(), uri.substring("app://".length()));
        } else if (uri.startsWith("data://")) {
            return under(dataFolder, globalSandbox.getRootDataFolder(), uri.substring("data://".length()));
        } else if (uri.startsWith("file://")) {
            return new File(uri.substring("file://".length()));
        } else if (uri.startsWith("/")) {
            return new File(uri);
        }
        return new File(appFolder, uri);
    }

    /** "/x" is x in this app's folder; "id/x" is x in the folder of the app id. */
    private static File under(File own, File root, String rest) {
        return rest.startsWith("/") ? under(own, rest.substring(1)) : under(root, rest);
    }

    public String _LUA_resolveFile(String uri) {
        File file = resolveFile(uri);
        return file == null ? null : file.getAbsolutePath();
    }

    /** The page description of a page: <pageId>.json in the app's folder. */
    public String getPageDefinition(String pageId) {
        // Example: pageId "home" gives <app folder>/home.json; the file need not exist.
        return getFile(pageId + ".json").getAbsolutePath();
    }

    /**
     * A file on disk as it is, else its bytes from the package; with unpack, a packaged file is
     * written out and handed on as a file.
     */
    public TLoadData readFileByType(String path, boolean unpack) {
        TLoadData data = new TLoadData();
        File file = resolveFile(path);
        // Unpacking is tried only when the file is not already on disk.
        if (!file.exists() && unpack) {
            file = FileCache.unpackageFile(file, this);
        }
        // When the file is still not on disk, the package is read. A read error is logged and
        // leaves isBytes false, with loadFile still pointing at the missing file.
        if (!file.exists()) {
            try {
                data.loadBytes = FileCache.readLibRes(file, globalSandbox);
            } catch (IOException e) {
                Log.w(TAG, "Unable to read " + path, e);
            }
            data.isBytes = data.loadBytes != null;
        }
        data.loadFile = file;
        return data;
    }

    // ---------------------------------------------------------------- images

    public Bitmap loadImage(String path) {
        // Null bytes give null, and BitmapFactory returns null for data it cannot decode.
        byte[] bytes = FileCache.readFile(resolveFile(path), globalSandbox);
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** An http(s) image is loaded through ImageLoader and its caches, a file of the app here. */
    public void loadImage(final String path, final DrawableLoadListener listener) {
        if (path == null) {
            listener.onFailed();
        } else if (path.startsWith("http://") || path.startsWith("https://")) {
            // The listener is called from ImageLoader's callback, so it may come after this method
            // returns; a null drawable becomes onFailed.
            ImageLoader.loadHttpDrawable(path, new ImageLoader.DrawableCallBack() {
                @Override
                public void onLoaded(RealtimeDrawable drawable) {
                    if (drawable == null) {
                        listener.onFailed();
                    } else {
                        listener.onSucceed(drawable);
                    }
                }
            }, globalSandbox);
        } else {
            // Local files are decoded synchronously, so the listener is called before this method
            // returns.
            Bitmap bitmap = loadImage(path);
            if (bitmap == null) {
                listener.onFailed();
                return;
            }
            RealtimeDrawable drawable = new RealtimeDrawable(bitmap, globalSandbox);
            drawable.setCurrentLoadPath(path);
            listener.onSucceed(drawable);
        }
    }

    public static void loadImage(LuaImage image, DrawableLoadListener listener, GlobalSandbox globalSandbox) {
        // Never fails: the LuaImage is wrapped directly.
        listener.onSucceed(new RealtimeDrawable(image, globalSandbox));
    }

    /** Whether the image is at hand without a download. */
    public boolean isloadImage(String path) {
        if (path == null) {
            return false;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            // ImageLoader.isLoad is asked with the imageCache directory of the data folder.
            return ImageLoader.isLoad(path, getDataFile("imageCache"), globalSandbox);
        }
        // Local paths only check for a file on disk, so an image kept inside the package reports
        // false.
        return resolveFile(path).exists();
    }

    // ---------------------------------------------------------------- Lua

    /**
     * Opens the app's Lua state: the global "sandbox" is this app, "_GA" its globals (what page
     * environments fall back to), "helper" the LuaHelper (pages, apps, dialogs, device), and the
     * app's "main" script (manifest key, main.lua by default) runs when it is there.
     */
    public void initLuaState() throws IOException {
        // Idempotent: a second call returns at once without rerunning main.
        if (lua != null) {
            return;
        }
        lua = new LuaState();
        // The globals are set under the state's lock, which the finally block releases even if a
        // push fails.
        lua.lock();
        try {
            lua.pushObject(this);
            lua.setGlobal("sandbox");
            // _GA refers to the same globals table as _G, not to a copy of it.
            lua.getGlobal("_G");
            lua.setGlobal("_GA");
            lua.pushObject(new LuaHelper(globalSandbox));
            lua.setGlobal("helper");
        } finally {
            lua.unlock();
        }
        // Must come after lua is created, because loadLuaPath returns early while it is null; it
        // runs before main so that main can require modules.
        loadLuaPath();
        String main = manifest.getMain();
        byte[] code = FileCache.readFile(getFile(main), globalSandbox);
        if (code != null) {
            // A missing main file is an error only when the manifest names one, so an app without
            // main.lua still opens.
            lua.runBuffer(code, getFile(main).getAbsolutePath(), 0);
        } else if (manifest.hasMain()) {
            throw new IOException("Unable to read " + main + " of " + getAppId());
        }
    }

    /** require finds modules in this app's folder, then in the framework's. */
    public void loadLuaPath() {
        if (lua == null) {
            return;
        }
        String framework = globalSandbox.getAppFolder("framework").getAbsolutePath();
        // Example: an app at /apps/demo and the framework at /apps/framework give
        // "/apps/demo/?.lua;/apps/framework/?.lua", which replaces any earlier package.path.
        String path = getAppPath() + "/?.lua;" + framework + "/?.lua";
        lua.lock();
        try {
            lua.getGlobal("package");
            lua.pushString(path);
            // Index -2 is the package table under the pushed string; pop(1) then removes the table
            // from the stack.
            lua.setField(-2, "path");
            lua.pop(1);
            // where the locale service reads the app's and its libraries' locale folders
            lua.pushString(getAppPath());
            lua.setField(LuaState.LUA_REGISTRYINDEX, "appPath");
            lua.pushObject(java.util.Collections.singletonList(framework));
            lua.setField(LuaState.LUA_REGISTRYINDEX, "libraryPaths");
        } finally {
            lua.unlock();
        }
    }

    public void runLuaBufferDirect(String buff, String chunkname, int envRef) {
        runLuaDataDirect(buff.getBytes(Charset.forName("UTF-8")), chunkname, envRef);
    }

    public void runLuaDataDirect(byte[] buff, String chunkname, int envRef) {
        if (lua != null) {
            // Does nothing before initLuaState; with no chunk name the chunk is labelled "=" plus
            // the app id, e.g. "=demo".
            lua.runBuffer(buff, chunkname == null ? "=" + getAppId() : chunkname, envRef);
        }
    }

    // ---------------------------------------------------------------- pages

    public void addPageSandbox(PageSandbox sandbox) {
        synchronized (pageSandboxs) {
            pageSandboxs.add(sandbox);
        }
    }

    public void removePageSandbox(PageSandbox sandbox) {
        synchronized (pageSandboxs) {
            pageSandboxs.remove(sandbox);
        }
    }

    public List<PageSandbox> getPageSandboxs() {
        synchronized (pageSandboxs) {
            // Returns a snapshot, so callers can iterate while the list changes.
            return new ArrayList<PageSandbox>(pageSandboxs);
        }
    }

    /** Closes the app's pages and its Lua state. */
    @Override
    public void destroy() {
        // Returns early for an app already marked destroyed.
        if (isDestory) {
            return;
        }
        super.destroy();
        // Pages are destroyed from a copy, so changes to the list during their teardown do not
        // disturb the loop.
        for (PageSandbox page : getPageSandboxs()) {
            page.destroy();
        }
        if (lua != null) {
            // The app gives up its reference to the state and clears the field; getLua will not
            // reopen it once isDestory is set.
            lua.decrRef();
            lua = null;
        }
        Log.d(TAG, "destroyed " + getAppId());
    }
}
