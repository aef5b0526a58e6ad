/*
 * The root runtime for one host context. It lays out on-disk storage, seeds runtime values,
 * creates the system database and native services, and keeps a registry of app sandboxes loaded
 * from manifest folders. The constructor only stores the context and root path, and setConfig must
 * be called before start. start then runs the whole setup on a background thread and, once it
 * succeeds, notifies the RuntimeContextListeners. scanApps and scanApp fill the registry from the
 * apps folder, and the lookup methods read from it. destroy tears down the apps, services and
 * listeners and clears references, and it runs only once.
 */
package com.hp.eos.android.sandbox;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.hp.eos.android.R;
import com.hp.eos.android.activity.InstallController;
import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.database.SystemDatabase;
import com.hp.eos.android.database.SystemDatabaseImpl;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.sandbox.app.ManifestVersionMapping;
import com.hp.eos.android.sandbox.app.MobilityAppRegistry;
import com.hp.eos.android.service.AppSwitchService;
import com.hp.eos.android.service.AppSwitchServiceImpl;
import com.hp.eos.android.service.BaseService;
import com.hp.eos.android.service.BaseServiceImpl;
import com.hp.eos.android.service.CacheImageDBService;
import com.hp.eos.android.service.CameraService;
import com.hp.eos.android.service.CameraServiceImpl;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.service.DeviceServiceImpl;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.HttpService;
import com.hp.eos.android.service.HttpServiceImpl;
import com.hp.eos.android.service.NativeActivityService;
import com.hp.eos.android.service.NativeActivityServiceImpl;
import com.hp.eos.android.service.NetworkService;
import com.hp.eos.android.service.NetworkServiceImpl;
import com.hp.eos.android.service.dialog.DialogService;
import com.hp.eos.android.service.dialog.DialogServiceImpl;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.ZipUtil;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.prepkg.reader.PrepkgFileManager;
import com.hp.eos.prepkg.reader.model.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class GlobalSandbox extends DefaultSandbox implements GlobalSandboxDelegate {
    public Context mContext;

    private static final String TAG = GlobalSandbox.class.getSimpleName();

    /**
     * scanApps skips any folder in the apps root whose name starts with this prefix.
     */
    public static final String TEMP_FOLDER_PREFIX = "!";

    private File root;
    private File appsRoot;
    private File dataRoot;
    private File tempRoot;
    private File rootBase;

    public String preInstallPackagePath;
    public PrepkgFileManager prepkgFileManager;
    public BaseService baseService;
    public NetworkService networkService;
    public AppSwitchService appSwitchService;
    public NativeActivityService nativeActivityService;
    public CameraService cameraService;
    public HttpService httpService;
    public DialogService dialogService;
    public DeviceService deviceService;
    public CacheImageDBService cacheImageDBService;
    public PageController pageContainer;


    public int baselineWidth = 320;
    public GlobalRootPath globalPath;
    public SystemConfig config;

    public SystemDatabase systemDatabase;
    /**
     * Guarded by its own monitor together with started. A listener added during startup is then
     * notified exactly once, either by the startup loop or by addListener.
     */
    private final List<RuntimeContextListener> allListener = new ArrayList<RuntimeContextListener>(6);
    private boolean started;

    private MobilityAppRegistry registry;

    private boolean hasActionBar = true;

    public SystemConfig getConfig() {
        return config;
    }

    public void setConfig(SystemConfig config) {
        this.config = config;
    }

    public SystemDatabase getSystemDatabase() {
        return systemDatabase;
    }

    public void setSystemDatabase(SystemDatabase systemDatabase) {
        this.systemDatabase = systemDatabase;
    }

    /**
     * Only stores the context and root path and creates the dialog service. Storage folders, the
     * database and the other services stay null until start has run createSandbox.
     */
    public GlobalSandbox(Context mContext, GlobalRootPath globalPath) {
        super();
        this.globalPath = globalPath;
        //to init the Context
        this.mContext = mContext;

        //to init the DialogService
        dialogService = new DialogServiceImpl();
    }

    /**
     * Setup order on the new thread is: controller hooks, the LuaState.hello call, createSandbox
     * with the current config, then install and listener notification. An InitializeException from
     * any step goes to onInitializeException, and the listeners are not notified. Other exceptions
     * are not caught here.
     */
    public void start(PageController pageContainer, final InstallController installController) {

        this.pageContainer = pageContainer;
        new Thread() {
            @Override
            public void run() {
                try {
                    installController.beforeInitialize();
                    LuaState.hello();
                    createSandbox(config);
                    installController.onInitialize();
                    installController.install();

                    // The listener list is copied under the lock, so the callbacks run without
                    // holding it. Because started is set in the same block, a concurrent
                    // addListener cannot notify a listener twice.
                    List<RuntimeContextListener> listeners;
                    synchronized (allListener) {
                        started = true;
                        listeners = new ArrayList<RuntimeContextListener>(allListener);
                    }
                    for (RuntimeContextListener listener : listeners) {
                        listener.onSystemStart();
                    }
                } catch (InitializeException e) {
                    installController.onInitializeException(e);
                }
            }
        }.start();
    }

    public boolean hasActionBar() {
        return hasActionBar;
    }

    public void setHasActionBar(boolean hasActionBar) {
        this.hasActionBar = hasActionBar;
    }

    /**
     * Registers this sandbox with CAPManager, then builds the storage tree under the root file: a
     * folder per screen width inside the configured storage home, with apps, data and tmp folders
     * beneath it.
     */
    public void createSandbox(SystemConfig config) {

        CAPManager.addGlobalSandbox(this);
        rootBase = globalPath.getRootFile();

        //to check the available storage
        Map deviceMap = DeviceServiceImpl.getFileInfo(rootBase);
        // The storage limit is treated as megabytes and halved before the comparison. With a limit
        // of 100, the toast appears when free space is below 50 * 1024 * 1024 = 52,428,800 bytes.
        // Startup continues either way.
        if (deviceMap != null && deviceMap.containsKey("freeSpace") && (Long) deviceMap.get("freeSpace") < config.getStorageMinLimit() / 2L * 1024L * 1024L) {
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CAPManager.getCurrentActivity(), R.string.boot_error_insufficient_storage_space, Toast.LENGTH_LONG).show();
                }
            });
        }

        // The folder is named after the width in pixels. A device reporting 1080 gets
        // <storageHome>/1080, so each width has its own tree.
        int realResolutionFolder = mContext.getResources().getDisplayMetrics().widthPixels;
        File file = new File(rootBase, config.getStorageHome() + "/" + realResolutionFolder);
        this.root = file;
        file.mkdirs();

        File nomediaFile = new File(root, ".nomedia");
        // The .nomedia marker is written only when root differs from the base. If creating it
        // fails, the base is taken to be unusable, and the tree is rebuilt under the context's
        // internal files directory.
        if (!rootBase.getAbsolutePath().equals(root.getAbsolutePath()) && !nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                rootBase = mContext.getFilesDir();
                file = new File(rootBase, config.getStorageHome() + "/" + realResolutionFolder);
                this.root = file;
                file.mkdirs();
                e.printStackTrace();
            }
        }

        // In prod mode the three folders get a leading dot, so they are hidden entries.
        String appsRootFolder = config.isStorageProdMode() ? ".apps" : "apps";
        this.appsRoot = new File(root, appsRootFolder);
        this.appsRoot.mkdir();

        String dataRootFolder = config.isStorageProdMode() ? ".data" : "data";
        this.dataRoot = new File(root, dataRootFolder);
        this.dataRoot.mkdir();

        String tmpRootFolder = config.isStorageProdMode() ? ".tmp" : "tmp";
        this.tempRoot = new File(root, tmpRootFolder);
        this.tempRoot.mkdir();

        this.registry = new MobilityAppRegistry();

        //to get the library assets package
        this.preInstallPackagePath = config.getPreInstallPackagePath();

        // init basic runtime properties
        this.put_value("$server", config.getServerHttp());
        this.put_value("$servers", config.getServerHttps());
        this.put_value("$documentRoot", root.getAbsolutePath());
        // Startup time is stored as seconds since the epoch, as a float: milliseconds divided by
        // 1000.
        this.put_value("$startup_time", new Date().getTime() / 1E3F);

        // The database must exist before initPrepkgFileManager, which reads the appsbuildin flag
        // from it.
        systemDatabase = new SystemDatabaseImpl(this);

        //to init all the native services
        initService();

        try {
            // A failure here is only printed. prepkgFileManager is then not assigned, and the rest
            // of startup continues.
            initPrepkgFileManager(new File(preInstallPackagePath));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public Context getContext() {
        return mContext;
    }

    /**
     * If the system has already started, onSystemStart is called at once on the caller's thread,
     * outside the lock. Otherwise the startup thread calls it later.
     */
    public void addListener(RuntimeContextListener listener) {
        boolean notify;
        synchronized (allListener) {
            allListener.add(listener);
            notify = started;
        }
        if (notify) {
            listener.onSystemStart();
        }
    }

    /**
     * Uses the language stored under the $global scope. When none is stored or it is empty, it
     * falls back to the default locale string, for example en_US.
     */
    public String preferredLanguage() {
        String language = systemDatabase.loadString("preferredLanguage", "$global");
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().toString();
        }
        return language;
    }

    public void removeListener(RuntimeContextListener listener) {
        synchronized (allListener) {
            allListener.remove(listener);
        }
    }

    public File getRoot() {
        return root;
    }

    public File getAppsRoot() {
        return appsRoot;
    }

    public File getTempRoot() {
        return tempRoot;
    }

    public File getRootBase() {
        return rootBase;
    }

    /**
     * to get the lastGlobalSandBox
     */
    @Deprecated
    public static GlobalSandbox sandbox() {
        return CAPManager.getLastGlobalSandbox();
    }

    /**
     * appSwitchService receives pageContainer, so start must have set it before createSandbox
     * calls this. The other services receive this sandbox.
     */
    public void initService() {
        baseService = new BaseServiceImpl(this);
        networkService = new NetworkServiceImpl(this);
        appSwitchService = new AppSwitchServiceImpl(pageContainer);
        nativeActivityService = new NativeActivityServiceImpl(this);
        cameraService = new CameraServiceImpl(this);
        httpService = new HttpServiceImpl(this);
        deviceService = new DeviceServiceImpl(this);
        cacheImageDBService = new CacheImageDBService(this);
    }

    /**
     * The asset libapps.so is copied to prepkgFile again unless the database holds true under
     * "appsbuildin" plus the app version. A missing key counts as false, so a new app version
     * forces a fresh copy. Any failure in the check or the copy comes out as a bare IOException.
     */
    public void initPrepkgFileManager(File prepkgFile) throws IOException {
        try {
            if (!Boolean.valueOf(systemDatabase.loadString("appsbuildin" + (config.getAppVersion())))) {
                if (prepkgFile.exists()) {
                    prepkgFile.delete();
                }
            }
            if (!prepkgFile.exists()) {
                InputStream prepkgFileInputStream = null;
                AssetManager assetManager = mContext.getAssets();
                if (assetManager != null) {
                    prepkgFileInputStream = assetManager.open("libapps.so");
                    if (prepkgFileInputStream != null) {
                        FileUtils.copyInputStreamToFile(prepkgFileInputStream, prepkgFile);
                        prepkgFileInputStream.close();
                        prepkgFileInputStream = null;
                    }
                }

            }
            if (!prepkgFile.exists()) {
                throw new IOException();
            }
        } catch (Exception e) {
            throw new IOException();
        }

        /**
         * to get the window size
         */
        ESize appSize = deviceService.getAppWindowSize();
        // The window size is narrowed to short, because DeviceInfo takes short dimensions.
        DeviceInfo deviceInfo = new DeviceInfo((short) appSize.width, (short) appSize.height);
        prepkgFileManager = new PrepkgFileManager(deviceInfo, prepkgFile);
    }

    private ESRegistry mESRegistry;

    /**
     * Created on the first call and reused afterwards. destroy shuts its services down only if it
     * was created.
     */
    public ESRegistry getESRegistry() {
        if (mESRegistry == null) {
            mESRegistry = new ESRegistry();
        }
        return mESRegistry;
    }

    /**
     * With prepkg true, the whole per-width root is removed, including data and tmp. Otherwise
     * only the installed apps are deleted. Deletion errors are ignored.
     */
    public void reset(boolean prepkg) {
        if (prepkg) {
            FileUtils.deleteQuietly(root);
        } else {
            FileUtils.deleteQuietly(appsRoot);
        }
    }

    @Override
    @Deprecated
    public List<AppSandbox> listApps(String category) {
        return doListApps(category);
    }

    @Override
    @Deprecated
    public AppSandbox getAppSandboxById(String appId) {
        return getAppSandbox(appId);
    }

    @Override
    public AppSandbox _LUA_getAppSandbox(String appId) {
        return getAppSandbox(appId);
    }


    public AppSandbox getAppSandbox(String appId) {
        return registry.getAppSandbox(appId);
    }

    public List<AppSandbox> doListApps(String category) {
        return registry.getAppSandboxes(category);
    }

    /**
     * Builds and registers an AppSandbox for each app folder whose manifest loads and which the
     * registry reports as changed. Returns null when the apps root is empty or cannot be listed,
     * and otherwise returns the registry itself.
     */
    public ManifestVersionMapping scanApps() {
        Log.d("doInstallBuiltInApps", "scanApps============start");
        File[] directories = appsRoot.listFiles();
        if (directories == null || directories.length == 0) {
            return null;
        }
        // move the framework folder to the front so it is registered first
        for (int i = 0; i < directories.length; i++) {
            // Swapping framework into slot 0 makes it register first. The former first entry takes
            // framework's old slot, and the other folders keep listFiles order.
            if (directories[i].isDirectory() && directories[i].getName().equals("framework")) {
                if (i > 0) {
                    File framework = directories[i];
                    directories[i] = directories[0];
                    directories[0] = framework;
                }
                break;
            }
        }

        for (File directory : directories) {
            if (!directory.isDirectory() || directory.getName().startsWith(GlobalSandbox.TEMP_FOLDER_PREFIX)) {
                continue;
            }

            // App loading
            Manifest manifest = loadManifest(directory);
            // Unchanged apps keep their existing sandbox, and no new instance is created.
            if (manifest == null || !registry.isAppChanged(manifest)) {
                continue;
            }

            AppSandbox sandbox = new AppSandbox(this, manifest, getAppFolder(manifest.getAppId()), getDataFolder(manifest.getAppId()));
            AppSandbox oldSandbox = registry.register(sandbox);
            // A replaced sandbox is destroyed unless it belongs to the boot app.
            if (oldSandbox != null && !StringUtils.equals(oldSandbox.getAppId(), globalPath.boot())) {
                // if bootstrap app is reloaded, do not destroy the old existing one
                oldSandbox.destroy();
            }
        }
        // Only framework and the bootstrap app get their Lua state initialized here, framework
        // first. If one fails with an IOException, it is unregistered and destroyed, and the other
        // is still tried.
        String[] installedApp = {"framework", getConfig().getAppBootstrap()};
        for (int i = 0; i < installedApp.length; i++) {
            String appId = installedApp[i];
            AppSandbox sandBox = registry.getAppSandbox(appId);
            if (sandBox != null) {
                try {
                    sandBox.initLuaState();
                } catch (IOException e) {
                    Log.w(TAG, "Unable to install or patch the mobility app: " + sandBox.getAppId());
                    registry.unregister(sandBox);
                    sandBox.destroy();
                }
            }
        }

        Log.d("doInstallBuiltInApps", "scanApps============end");
        return registry;
    }

    /**
     * Scans a single app folder and registers it.
     */
    public AppSandbox scanApp(String appId) {
        // Unlike scanApps, this skips the isAppChanged check and initLuaState and always replaces
        // the registered sandbox. Afterwards it calls loadLuaPath on every registered app. Returns
        // null when the folder is missing or has no valid manifest.
        Log.d("doInstallBuiltInApps", "scanApp============start=========" + appId);
        File file = new File(appsRoot, appId);
        if (!file.isDirectory()) {
            return null;
        }
        Manifest manifest = loadManifest(file);
        if (manifest == null) {
            return null;
        }

        AppSandbox is = new AppSandbox(this, manifest, getAppFolder(manifest.getAppId()), getDataFolder(manifest.getAppId()));

        AppSandbox oldSandbox = registry.register(is);

        if (oldSandbox != null && !StringUtils.equals(oldSandbox.getAppId(), globalPath.boot())) {
            oldSandbox.destroy();
        }

        // reload the Lua paths of all registered apps
        for (AppSandbox appSandbox : registry.getAppSandboxes()) {
            appSandbox.loadLuaPath();
        }


        Log.d("doInstallBuiltInApps", "scanApp============end=========" + appId);

        return is;
    }

    /**
     * Returns null when the chosen manifest file is missing or unreadable, or when it parses to an
     * empty map.
     */
    private Manifest loadManifest(File folder) {
        File manifestFile = getManifest(folder, this);
        if (!manifestFile.exists()) {
            Log.d(TAG, "Invalid Mobility App: " + folder);
            return null;
        }
        String jsonTxt;
        Map<String, Object> content;
        try {
            jsonTxt = FileUtils.readFileToString(manifestFile);
            content = JSONUtil.toHashMap(jsonTxt);
            if (content == null || content.size() == 0) {
                Log.d(TAG, "Invalid Mobility App: " + folder);
                return null;
            }
        } catch (IOException e) {
            Log.w(TAG, "Unable to read the input file: " + manifestFile.getAbsolutePath(), e);
            return null;
        }

        Manifest manifest = new Manifest(content);
        return manifest;
    }

    /**
     * Tries the preferred language, then strips one trailing _ segment at a time. For fr_CA it
     * tries manifest.fr_CA.json, manifest.fr.json, manifest.en.json, then manifest.json, and that
     * last file is returned even if it does not exist.
     */
    public static File getManifest(File root, GlobalSandbox sandbox) {
        String language = sandbox.preferredLanguage();
        File result;
        while (true) {
            result = new File(root, "manifest" + "." + language + ".json");
            if (result.exists()) {
                break;
            }
            int p = language.lastIndexOf('_');
            if (p == -1) {
                if (language != "en") {
                    result = new File(root, "manifest" + "." + "en" + ".json");
                    if (result.exists()) {
                        break;
                    }
                }
                result = new File(root, "manifest" + ".json");
                break;
            } else {
                language = language.substring(0, p);
            }
        }
        return result;
    }

    public File getAppFolder(String appId) {
        File file = new File(appsRoot, appId);
        return file;
    }

    public File getDataFolder(String appId) {
        return new File(dataRoot, appId);
    }

    public File getRootDataFolder() {
        return dataRoot;
    }

    /**
     * Unzips the archive at src into the apps root. Returns false when the file is missing or
     * extraction throws.
     */
    public boolean installFile(String src, String des) {
        File tarFile = new File(src);
        if (tarFile.exists()) {
            try {
                ZipUtil.unzip(tarFile, appsRoot);
                Log.d(TAG, "install file:{" + src + "} =====>:" + tarFile.getAbsolutePath());
                return true;
            } catch (IOException e) {
                Log.w(TAG, "Unable to unzip the file: " + tarFile.getAbsolutePath() + " to " + appsRoot.getAbsolutePath(), e);
                return false;
            }
        }
        Log.e(TAG, "install file:{" + src + "} may be not existed");
        return false;
    }

    /**
     * Database files are kept directly in the per-width root, which is recreated if reset has
     * deleted it.
     */
    public SQLiteDatabase openOrCreateDatabase(String name) {
        if (!root.exists()) {
            root.mkdirs();
        }
        return SQLiteDatabase.openOrCreateDatabase(new File(root, name), null);
    }

    /**
     * A value held in this sandbox's map takes precedence. Otherwise the value is read from the
     * database under the $global scope, and getSecureCode works the same way.
     */
    public String getSessionId() {
        String sessionId = (String) this.get("$sessionId");
        if (sessionId == null) {
            sessionId = getSystemDatabase().loadString("$sessionId", getScopeId());
        }
        return sessionId;
    }

    public String getSecureCode() {
        String secureCode = (String) this.get("$securecode");
        if (secureCode == null) {
            secureCode = getSystemDatabase().loadString("$securecode", getScopeId());
        }
        return secureCode;
    }

    /**
     * Both profile getters read from the $profile map stored in this sandbox and return null when
     * no profile is set.
     */
    public String getUserSN() {
        Map userProfile = (Map) this.get("$profile");
        if (userProfile == null) {
            return null;
        } else
            return (String) userProfile.get("serialNumber");
    }

    public String getUserName() {
        Map userProfile = (Map) this.get("$profile");
        if (userProfile == null) {
            return null;
        } else
            return (String) userProfile.get("displayName");
    }

    /**
     * Searches the app's page sandboxes linearly for the first page id that matches. Returns null
     * when the app or the page is not found.
     */
    @Override
    public PageSandbox getPageSandbox(String appId, String pageId) {
        AppSandbox appSandbox = registry.getAppSandbox(appId);
        if (appSandbox == null) {
            return null;
        }
        List<PageSandbox> sandboxes = appSandbox.getPageSandboxs();
        PageSandbox pageSandbox = null;
        for (PageSandbox ps : sandboxes) {
            if (ps.getPageId().equals(pageId)) {
                pageSandbox = ps;
                break;
            }
        }
        return pageSandbox;
    }

    /**
     * The sandbox is unregistered and destroyed before its app folder and data folder are deleted.
     * Unknown ids return false.
     */
    public boolean removeApp(String appId) {
        AppSandbox appSandbox = getAppSandbox(appId);
        if (appSandbox == null) {
            return false;
        }
        registry.unregister(appSandbox);
        appSandbox.destroy();
        FileUtils.deleteQuietly(appSandbox.getFolder("."));
        FileUtils.deleteQuietly(appSandbox.getDataFile("."));
        return true;
    }

    public int getBaselineWidth() {
        return baselineWidth;
    }

    public void setBaselineWidth(int baselineWidth) {
        this.baselineWidth = baselineWidth;
    }

    /**
     * Runs only once, guarded by isDestory. super.destroy sets that flag and empties the map
     * first. An exception in the try block is swallowed, which skips the later steps inside it,
     * but the references below are still cleared.
     */
    @Override
    public void destroy() {
        //to check if has been destoryed
        if (isDestory) {
            return;
        }

        super.destroy();

        try {

            registry.destroyAllApp();
            if (mESRegistry != null) {
                mESRegistry.destroyServices();
            }

            isDestory = true;

            //to remove all controller
            pageContainer.popAll();

            //unregister it from CAPManager
            CAPManager.removeGlobalSandbox(this);

            //remove all cache image according GlobalSandbox Object
            FileCache.cleanByGlobalSandbox(this);

            //to notify all listener
            for (RuntimeContextListener listener : allListener) {
                // Listeners are iterated without the lock, and the list is cleared right after.
                listener.onSystemStop();
            }
        } catch (Exception e) {

        }
        allListener.clear();
        globalPath = null;

        // Closes the prepackaged file manager quietly, even if it was never created.
        IOUtils.closeQuietly(prepkgFileManager);
        prepkgFileManager = null;
        baseService = null;
        networkService = null;
        appSwitchService = null;
        nativeActivityService = null;
        cameraService = null;
        httpService = null;
        dialogService = null;
        deviceService = null;
        pageContainer = null;
    }

    @Override
    public GlobalSandbox getGlobalSandbox() {
        return this;
    }

    @Override
    public String getScopeId() {
        return "$global";
    }

    public interface InitializeListener {
        void beforeInitialize();

        void onInitialize() throws InitializeException;

        void onInitializeException(InitializeException e);

        void beforeInstallBuiltInApps();

        void doInstallBuiltInApps(GlobalSandbox context, AssetManager assets, EOSMap parameters, ProgressMonitor monitor) throws InitializeException;

        void afterInstallBuiltInApps();
    }

    /**
     * onSystemStart fires after startup succeeds, or on registration if startup has already
     * succeeded. onSystemStop fires during destroy.
     */
    public interface RuntimeContextListener {
        void onSystemStart();

        void onSystemStop();
    }

    /**
     * Supplies the storage base folder and the boot app id. scanApps and scanApp never destroy the
     * boot app's sandbox when it is replaced.
     */
    public interface GlobalRootPath {
        public File getRootFile();

        public String boot();
    }


}
