/*
 * Sets up the sandbox runtime the first time it runs. It lets the user pick an environment,
 * registers the Lua-facing services when the sandbox initializes, and installs the built-in apps
 * before the sandbox scans storage. install() decides whether to install from a database flag and
 * two shared-preference entries keyed by environment and app version, and it moves the old data
 * folder if the storage root has changed. Installation first tries the prepackaged reader and
 * otherwise falls back to a zip: the zip's manifests are matched against skins chosen by a server,
 * and each selected entry is streamed to one or more target paths. Installation errors become
 * InitializeException, which is shown in a non-cancelable dialog whose button hands control back
 * to the callback.
 */
package com.hp.eos.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.database.SystemDatabase;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.LUA_BeaconService;
import com.hp.eos.android.service.LUA_ContactsServiceImpl;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.service.LUA_DocumentPreviewServiceImpl;
import com.hp.eos.android.service.LUA_EmailServiceImpl;
import com.hp.eos.android.service.LUA_FileService;
import com.hp.eos.android.service.LUA_ImageServiceImpl;
import com.hp.eos.android.service.LUA_LocalNotificationService;
import com.hp.eos.android.service.LUA_LocaleService;
import com.hp.eos.android.service.LUA_LocationServiceImpl;
import com.hp.eos.android.service.LUA_MP3Service;
import com.hp.eos.android.service.LUA_PermissionService;
import com.hp.eos.android.service.LUA_PhotoServiceImpl;
import com.hp.eos.android.service.LUA_PresentationService;
import com.hp.eos.android.service.IService;
import com.hp.eos.android.service.LUA_ZBarService;
import com.hp.eos.android.service.appmanagement.AppManagementServiceImpl;
import com.lanrerio.utils.CLog;
import com.lanrerio.utils.SharedPerfHelper;
import com.hp.eos.android.utils.SysInfo;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.prepkg.reader.PrepkgFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallController implements GlobalSandbox.RuntimeContextListener, GlobalSandbox.InitializeListener, ProgressMonitor {

    public static final String TAG = "InstallController";

    private Context mContext;
    /**
     * Set to null in onSystemStop, so callbacks that use it are only valid between construction
     * and system stop.
     */
    private InstallControllCallBack controllCallBack;
    /**
     * Holds the environment picker from askForEnv; it is dismissed once a configuration loads, or
     * in onSystemStop if it is still showing.
     */
    public Dialog dialog;

    public GlobalSandbox globalSandbox;

    /**
     * Prefix for the last storage root; the environment name is appended, e.g. env "uat" gives
     * "current_root_path_keyuat".
     */
    public static final String CURRENT_ROOT_PATH_KEY = "current_root_path_key";
    /**
     * Prefix for the code-root marker; the app version and then the environment are appended, e.g.
     * version "1.2" and env "uat" give "current_version_root_path_key1.2uat".
     */
    public static final String CURRENT_VERSION_ROOT_PATH_KEY = "current_version_root_path_key";
    public final boolean reInstallCacheModel = true;

    /**
     * Registers this controller with the sandbox through addListener, so the sandbox can deliver
     * the initialize and runtime callbacks this class implements.
     */
    public InstallController(Context context, GlobalSandbox srv, InstallControllCallBack observer) {
        mContext = context;
        controllCallBack = observer;
        globalSandbox = srv;
        srv.addListener(this);
    }

    /**
     * Shows a non-cancelable list with one button per entry of envs. Each entry has the form
     * "key=label": the label becomes the button text and the key selects the SystemConfig. The
     * remaining arguments are captured for the click handlers, and installController is what gets
     * passed to globalSandbox.start.
     */
    public void askForEnv(final Properties properties, List<String> envs, final GlobalSandbox.GlobalRootPath rootPath, final PageController controller, final InstallController installController) {
        dialog = new Dialog(mContext);
        dialog.setTitle(CAPManager.getString("boot_dialog_choise_title"));

        LinearLayout ll = new LinearLayout(mContext);
        ll.setPadding(10, 10, 10, 10);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        for (final String env : envs) {
            Button btn = new Button(mContext);
            btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // substringAfter splits at the first "=", so "uat=Test server" shows "Test server"; an
            // entry with no "=" shows an empty label.
            btn.setText(StringUtils.substringAfter(env, "="));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final SystemConfig config;
                    try {
                        // substringBefore keeps the whole entry when there is no "=". The loaded
                        // config is published both to the sandbox and to CAPManager.DEFAULT_CONFIG
                        // before anything starts.
                        config = SystemConfig.load(StringUtils.substringBefore(env, "="), properties);
                        globalSandbox.setConfig(config);
                        CAPManager.DEFAULT_CONFIG = config;

                    } catch (InitializeException e) {
                        onInitializeException(e);
                        // Returning here leaves the picker open, so after the error dialog the
                        // user can choose another environment.
                        return;
                    }
                    // Both answers of the clean dialog share this start action, so the sandbox
                    // starts whether or not the user clears data.
                    final DialogInterface.OnClickListener doStart = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            globalSandbox.start(controller, installController);
                        }
                    };
                    AlertDialog dialog = new AlertDialog.Builder(mContext)
                            .setTitle(CAPManager.getString("boot_dialog_clean_title"))
                            .setPositiveButton(CAPManager.getString("boot_dialog_clean_lable_sure"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    File rootFile = rootPath.getRootFile();
                                    // Only the chosen configuration's storage home under the root
                                    // file is deleted. An IOException is ignored and the start
                                    // proceeds anyway.
                                    File file = new File(rootFile, (config).getStorageHome());
                                    try {
                                        FileUtils.deleteDirectory(file);
                                    } catch (IOException e) {
                                    }

                                    doStart.onClick(dialog, which);
                                }
                            })
                            .setNegativeButton(CAPManager.getString("boot_dialog_clean_lable_cancel"), doStart)
                            .create();
                    dialog.setCancelable(false);
                    // The picker is dismissed only after the configuration has loaded.
                    InstallController.this.dialog.dismiss();
                    dialog.show();
                }
            });
            ll.addView(btn);
        }
        dialog.setContentView(ll);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void beforeInitialize() {
    }

    @Override
    public void onInitialize() throws InitializeException {
        // Order matters: the callback prepares the environment first, then the built-in services
        // are registered under the names the Lua side looks them up by, then widgets and global
        // services, and resources are installed last.
        GlobalSandbox server = globalSandbox;
        ESRegistry registry = server.getESRegistry();

        controllCallBack.initialEnvironment(server);

        registry.registerService("documentpreview", LUA_DocumentPreviewServiceImpl.class, mContext);
        registry.registerService("location", LUA_LocationServiceImpl.class, mContext);
        registry.registerService("email", LUA_EmailServiceImpl.class, mContext);
        registry.registerService("contacts", LUA_ContactsServiceImpl.class, mContext);
        registry.registerService("photo", LUA_PhotoServiceImpl.class, mContext);
        registry.registerService("image", LUA_ImageServiceImpl.class, mContext);
        registry.registerService("file", LUA_FileService.class, mContext);
        registry.registerService("localnotification", LUA_LocalNotificationService.class, mContext);
        registry.registerService("screen", LUA_PresentationService.class, mContext);
        registry.registerService("beacon", LUA_BeaconService.class, mContext);
        registry.registerService("zbar", LUA_ZBarService.class, mContext);

        registry.registerService("mp3", LUA_MP3Service.class, mContext);

        // The weixin service is loaded reflectively, and only when the callback supplies an app
        // id. If the class is absent, a stack trace is printed and initialization continues
        // without that service.
        String weixinAppId = controllCallBack.getWeixinID();
        if (weixinAppId != null) {

            try {
                registry.registerService("weixin", Class.forName("com.hp.eos.android.service.LUA_WeixinService").asSubclass(IService.class), mContext, weixinAppId);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        registry.registerService("device", LUA_DeviceInfoService.class, mContext);
        // locale and permission are registered without the context, and appmanagement receives the
        // sandbox instead of the context.
        registry.registerService("locale", LUA_LocaleService.class);
        registry.registerService("permission", LUA_PermissionService.class);

        registry.registerService("appmanagement", AppManagementServiceImpl.class, server);

        controllCallBack.registerWidgets();
        controllCallBack.registerGlobalServices(server);

        controllCallBack.installResources();
    }

    @Override
    public void onSystemStart() {
        // Page initialization is posted to the UI thread through CAPManager because building pages
        // works with views.
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controllCallBack.initLuaPages();
            }
        });

    }

    @Override
    public void onSystemStop() {
        // Closes the environment picker if it is still showing, forwards the stop, and then drops
        // the callback reference.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        controllCallBack.onSystemStop();
        controllCallBack = null;
    }


    /**
     * Needs the sandbox's systemDatabase and config to be set. It may move the data folder, then
     * installs the built-in apps if they are not yet recorded for this app version, and always
     * ends in srv.scanApps() unless the installation throws.
     */
    public void install() throws InitializeException {
        GlobalSandbox srv = globalSandbox;
        SystemDatabase db = srv.systemDatabase;
        SystemConfig config = srv.config;
        AssetManager assets = mContext.getAssets();

        String lastRootPath = SharedPerfHelper.getStringData(mContext, CURRENT_ROOT_PATH_KEY + config.getEnv());
        // Boolean.valueOf yields true only for "true", ignoring case, so a missing key counts as
        // not installed.
        boolean builtInInstalled = Boolean.valueOf(db.loadString("appsbuildin" + config.getAppVersion()));

        // Move the data folder over when the storage root has changed
        if (!StringUtils.isEmpty(lastRootPath) && !lastRootPath.equals(srv.getRoot().getAbsolutePath())) {
            // The data folder is ".data" in storage prod mode and "data" otherwise, and the same
            // rule is applied on both sides of the move.
            File lastDataFile = new File(lastRootPath, config.isStorageProdMode() ? "/.data" : "/data");
            if (lastDataFile.exists()) {
                File newDataFile = new File(srv.getRoot(), config.isStorageProdMode() ? "/.data" : "/data");
                if (newDataFile.exists()) {
                    try {
                        // The existing target is removed first because FileUtils.moveDirectory
                        // refuses to move onto a destination that already exists.
                        FileUtils.deleteDirectory(newDataFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    FileUtils.moveDirectory(lastDataFile, newDataFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The marker is empty when this version and environment pair has never been installed. In
        // that case the built-in apps are reinstalled even if the database flag says true.
        String last_code_root = SharedPerfHelper.getStringData(mContext, CURRENT_VERSION_ROOT_PATH_KEY + config.getAppVersion() + config.getEnv());

        if (StringUtils.isEmpty(last_code_root)) {
            builtInInstalled = false;
            Log.d("InstallController", "Reinstall buildin apps when app version changed.");
        }
        // Built every time because it also fills the sandbox's "$deviceInfo" map, not only because
        // the install path needs it.
        EOSMap deviceInfo = createDeviceInfo(mContext, config, srv);

        if (!builtInInstalled) {

            // The marker is written before installing, so a failed install still marks this
            // version as seen. On the next run, only the database flag, which is saved on success
            // alone, decides whether to reinstall.
            SharedPerfHelper.setInfo(mContext, CURRENT_VERSION_ROOT_PATH_KEY + config.getAppVersion() + config.getEnv(), srv.getRootBase().getAbsolutePath());
            try {
                installBuiltInApps(srv, assets, deviceInfo, this, this);
                Log.d("InstallController", "Start to scan apps from the storage and installing");
                srv.scanApps();
            } catch (InitializeException e) {
                e.printStackTrace();
                // On failure scanApps is skipped and the error is shown through the dialog path
                // instead of being rethrown.
                onInitializeException(e);
            }
        } else {
            Log.d("InstallController", "Start to scan apps from the storage.");
            srv.scanApps();
        }
    }

    /**
     * Fills the sandbox's "$deviceInfo" map in place and returns it. Resolutions are stored as
     * strings, e.g. a 1080 by 1920 screen gives "1080" and "1920". calculateSkins later reads the
     * type, resolution, OS and framework keys from this map.
     */
    private static EOSMap createDeviceInfo(Context ctx, SystemConfig config, GlobalSandbox srv) {
        TelephonyManager phone = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

        EOSMap deviceInfo = srv.getMap("$deviceInfo");
        deviceInfo.put_value("device.uuid", SysInfo.getDeviceUUID(ctx));
        deviceInfo.put_value("device.model", Build.MODEL);
        deviceInfo.put_value("device.type", "Mobile");
        deviceInfo.put_value("device.manufacturer", Build.MANUFACTURER);
        deviceInfo.put_value("device.networkType", SysInfo.getNetName(phone.getNetworkType()));
        deviceInfo.put_value("device.resolutionWidth", dm.widthPixels + "");
        deviceInfo.put_value("device.resolutionHeight", dm.heightPixels + "");
        deviceInfo.put_value("os.name", "ANDROID");
        deviceInfo.put_value("os.version", Build.VERSION.RELEASE);
        deviceInfo.put_value("framework.name", config.getAppName());
        deviceInfo.put_value("framework.version", config.getAppVersion());
        deviceInfo.put_value("name", Build.MODEL);
        deviceInfo.put_value("bundleidentifier", ctx.getPackageName());
        return deviceInfo;
    }

    @Override
    public void beforeInstallBuiltInApps() {

    }

    /**
     * Runs the before, do and after steps on the given listener. install passes this controller as
     * both listener and monitor, so the overrides in this class run, and progress reporting goes
     * to the empty ProgressMonitor methods.
     */
    private void installBuiltInApps(GlobalSandbox srv, AssetManager assets, EOSMap deviceInfo, GlobalSandbox.InitializeListener installAppListener, ProgressMonitor monitor) throws InitializeException {
        Log.d("InstallController", "Start to install built in mobility apps.");
        installAppListener.beforeInstallBuiltInApps();
        installAppListener.doInstallBuiltInApps(srv, assets, deviceInfo, monitor);
        installAppListener.afterInstallBuiltInApps();
    }

    @Override
    public void afterInstallBuiltInApps() {
    }

    @Override
    public void doInstallBuiltInApps(GlobalSandbox srv, AssetManager assets, EOSMap deviceInfo, ProgressMonitor monitor) throws InitializeException {
        boolean isInit = false;
        try {
            replaceOldApps(srv.getAppsRoot());

            // get apps from apps.so
            PrepkgFileManager reader = srv.prepkgFileManager;
            if (reader != null) {
                CLog.d("doInstallBuiltInApps", "init with apps.so");
                reader.writeApps(srv.getAppsRoot());
                isInit = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (isInit) {
            // Saving this flag and the root path is what lets later install() calls skip
            // reinstalling and detect a moved storage root.
            srv.getSystemDatabase().save("appsbuildin" + srv.config.getAppVersion() , "true");

            SharedPerfHelper.setInfo(mContext, CURRENT_ROOT_PATH_KEY + srv.config.getEnv(), srv.getRoot().getAbsolutePath());

        } else {
            CLog.d("doInstallBuiltInApps", "init with apps.zip");
            // get apps from apps.zip
            doInstallZipFile(srv, assets, deviceInfo, monitor);
        }
    }

    /**
     * Needs a connected network because skin selection asks the server. The zip is read once here
     * to collect "apps.list" and every ".manifest" entry as text keyed by entry name; the
     * delegated method then reopens the zip for a second pass to copy files.
     */
    public void doInstallZipFile(GlobalSandbox srv, AssetManager assets, EOSMap deviceInfo, ProgressMonitor monitor) throws InitializeException {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            Log.e("InstallController", "Unable to connect to the server side.");
            throw new InitializeException("Available data network not found.");
        }

        String appsList = null;
        Map<String, String> manifest = new HashMap<String, String>();
        ZipInputStream zin = null;
        try {
            zin = openAppsZip(assets);
            // The loop header closes each entry after it is read, and each matching entry is read
            // fully into a string.
            for (ZipEntry entry; (entry = zin.getNextEntry()) != null; zin.closeEntry()) {
                if (entry.getName().equals("apps.list") || entry.getName().endsWith(".manifest")) {
                    manifest.put(entry.getName(), IOUtils.toString(zin));
                }
            }
        } catch (IOException e) {
            Log.e("InstallController", "Unable to get apps.list and manifest files from the apps.zip", e);
            throw new InitializeException(CAPManager.getString("boot_error_install_lua_fail"));
        } finally {
            IOUtils.closeQuietly(zin);
        }
        appsList = manifest.get("apps.list");
        if (appsList == null) {
            Log.e("InstallController", "Unable to find the apps.list from the apps.zip");
            throw new InitializeException(CAPManager.getString("boot_error_install_lua_fail"));
        }
        // The skin URL is derived from the sandbox's "$server" value.
        String server = getCalculateApiUrl(srv);
        doInstallBuiltInApps(server, deviceInfo, assets, appsList, manifest, srv.getAppsRoot(), monitor);
    }

    public static String getCalculateApiUrl(GlobalSandbox server) {
        // The suffix is appended with no separator, so a stored value of "x/api/" gives
        // "x/api/mobilityappskins".
        return server.get("$server").toString() + "mobilityappskins";
    }

    @Deprecated
    public void doInstallBuiltInApps(String server, EOSMap deviceInfo, AssetManager assets, String appsList, Map<String, String> manifest, File appsRoot, ProgressMonitor log) throws InitializeException {
        Map<String, String> bestSkins = calculateSkins(server, deviceInfo, appsList, globalSandbox);
        if (bestSkins == null) {
            Log.e("InstallController", "Unable to get the best skins from the server side.");
            throw new InitializeException(CAPManager.getString("boot_error_connect_fail"));
        }
        int totalFilesCount = 0;
        // zip entry name -> target paths it is copied to
        Map<String, String[]> installFiles = new HashMap<String, String[]>();
        // Each manifest line is "target path, tab, entry name"; the entry name may contain only
        // word characters, and MULTILINE makes ^ and $ apply per line.
        Pattern pattern = Pattern.compile("^(.+)\\t(\\w+)$", Pattern.MULTILINE);
        for (Map.Entry<String, String> entry : bestSkins.entrySet()) {
            String folder = entry.getKey() + "/";
            // Looks for "<folder>/<skin>.manifest" and falls back to "<folder>/default.manifest".
            // An app with neither manifest is skipped, and so is a missing default skin, since it
            // has no further fallback.
            String mf = manifest.remove(folder + entry.getValue() + ".manifest");
            if (StringUtils.isEmpty(mf)) {
                if (entry.getValue().equals("default")) {
                    continue;
                } else {
                    mf = manifest.remove(folder + "default.manifest");
                    if (StringUtils.isEmpty(mf)) {
                        continue;
                    }
                }
            }
            Matcher matcher = pattern.matcher(mf);
            while (matcher.find()) {
                // Example: skins {"crm":"hd"} and the line "pages/main.lua<TAB>ab12" in
                // "crm/hd.manifest" give installFiles["crm/ab12"] = ["crm/pages/main.lua"]. A
                // later line with the same entry name grows that array, so one entry can be copied
                // to several paths.
                String file = folder + matcher.group(2);
                String source = folder + matcher.group(1);
                String[] sources = installFiles.remove(file);
                if (sources == null) {
                    installFiles.put(file, new String[]{source});
                } else {
                    String[] tmp = new String[sources.length + 1];
                    for (int i = 0; i < sources.length; i++) {
                        tmp[i] = sources[i];
                    }
                    tmp[sources.length] = source;
                    installFiles.put(file, tmp);
                }
                // Counts target paths rather than distinct entries, matching the per-target steps
                // reported to the monitor.
                totalFilesCount += 1;
            }
        }
        // The current apps tree is moved to ".tempApp" only now, after the server call and
        // manifest parsing have succeeded.
        replaceOldApps(appsRoot);
        boolean isInit = true;
        Log.d("InstallController", "Installing the built in mobility apps: " + totalFilesCount + " files.");
        ZipInputStream zin = null;
        try {
            zin = openAppsZip(assets);
            // Remembers parent folders already handled, so exists and mkdirs run once per
            // directory.
            Set<String> dirCache = new HashSet<String>();
            if (log != null)
                log.init(totalFilesCount);
            for (ZipEntry entry; (entry = zin.getNextEntry()) != null; zin.closeEntry()) {
                // Removing the mapping means an entry name that appears twice in the zip is
                // written only once.
                String[] sources = installFiles.remove(entry.getName());
                if (sources != null) {
                    OutputStream[] outS = new OutputStream[sources.length];
                    for (int i = 0; i < sources.length; i++) {
                        String relativePath = sources[i];
                        File target = new File(appsRoot, relativePath);
                        // Canonical paths stop manifest targets that use ".." from escaping
                        // appsRoot. A skipped slot stays null in outS.
                        if (!isWithinDirectory(appsRoot, target)) {
                            Log.w("InstallController", "Skipping " + relativePath + ", it is outside of the apps folder.");
                            continue;
                        }
                        String parent = target.getParent();
                        if (!dirCache.contains(parent)) {
                            dirCache.add(parent);
                            File dir = target.getParentFile();
                            if (!dir.exists())
                                dir.mkdirs();
                        }
                        try {
                            // A target that cannot be created clears isInit, but the other targets
                            // of the same entry are still written.
                            OutputStream os = new FileOutputStream(target);
                            outS[i] = os;
                        } catch (Exception ex) {
                            Log.w("InstallController", "Unable to create " + relativePath, ex);
                            isInit = false;
                        }
                    }

                    // Each chunk is read once and fanned out to every open target. A target whose
                    // write fails is closed and dropped, while the rest continue.
                    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                    for (int n; -1 != (n = zin.read(buffer)); ) {
                        for (int i = 0; i < outS.length; i++) {
                            OutputStream os = outS[i];
                            if (os == null)
                                continue;
                            try {
                                os.write(buffer, 0, n);
                            } catch (Exception ex) {
                                IOUtils.closeQuietly(os);
                                outS[i] = null;
                                isInit = false;
                            }
                        }
                    }
                    for (int i = 0; i < outS.length; i++)
                        IOUtils.closeQuietly(outS[i]);
                    // Progress advances by the number of targets. Mapped entries that are absent
                    // from the zip never advance it.
                    if (log != null)
                        log.perform(sources.length);
                }
            }
            // The installed flag and root path are saved only if every target was created and
            // written. Entries absent from the zip do not clear isInit.
            if (isInit) {
                globalSandbox.getSystemDatabase().save("appsbuildin" + globalSandbox.config.getAppVersion() ,"true");
                SharedPerfHelper.setInfo(mContext, CURRENT_ROOT_PATH_KEY + globalSandbox.config.getEnv(), globalSandbox.getRoot().getAbsolutePath());
            }
            if (log != null)
                log.done();
        } catch (IOException e) {
            Log.e("InstallController", "Unable to get apps.list and manifest files from the apps.zip", e);
            if (log != null)
                log.cancel();
            throw new InitializeException(CAPManager.getString("boot_error_install_lua_fail"));
        } finally {
            IOUtils.closeQuietly(zin);
        }
    }

    /**
     * Posts device and app details together with the apps.list text and flattens the JSON reply
     * into a map from app folder to skin name. It returns null on every failure; a 403 is passed
     * to handleForbidden, which usually throws instead.
     */
    public static Map<String, String> calculateSkins(String server, EOSMap deviceInfo, String mobilityApps, GlobalSandbox srv) throws InitializeException {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("dev.type", deviceInfo.get("device.type").toString());
        parameters.put("dev.resWidth", deviceInfo.get("device.resolutionWidth").toString());
        parameters.put("dev.resHeight", deviceInfo.get("device.resolutionHeight").toString());
        parameters.put("os.name", deviceInfo.get("os.name").toString());
        parameters.put("os.version", deviceInfo.get("os.version").toString());
        parameters.put("app.name", deviceInfo.get("framework.name").toString());
        parameters.put("app.version", deviceInfo.get("framework.version").toString());
        parameters.put("app.seed", "0");
        parameters.put("mobilityApps", mobilityApps);

        // The returned map's keys are app folders such as "crm", and values are skin names such as
        // "hd" or "default".
        Response response = srv.httpService.post(server, parameters);
        if (response == null) {
            Log.d("InstallController", "Unable to get the response from server.");
            return null;
        }
        int statusCode = response.code();
        if (statusCode != 200) {
            Log.d("InstallController", "Get invalid status code " + statusCode + " " + response.message());
            if (statusCode == 403) {
                handleForbidden(response);
            }
            return null;
        }
        ResponseBody entity = response.body();
        if (entity == null) {
            Log.d("InstallController", "Unable to get the response entry.");
            return null;
        }

        String body = null;
        try {
            body = entity.string();
        } catch (Exception e) {
            Log.w("InstallController", "Unable to get the response body as text.", e);
            return null;
        }
        if (StringUtils.isEmpty(body)) {
            Log.w("InstallController", "The server side returns the empty string as the response body.");
            return null;
        }
        try {
            // A parse error anywhere discards the whole result, and the method returns null.
            JSONObject result = new JSONObject(body);
            Map<String, String> map = new HashMap<String, String>();
            for (Iterator<String> it = result.keys(); it.hasNext(); ) {
                String key = it.next();
                String value = result.getString(key);
                map.put(key, value);
            }
            return map;
        } catch (JSONException e) {
            Log.w("InstallController", "Unable to parse the response body to JSON object.", e);
        }
        return null;
    }

    /**
     * Turns a 403 reply's "code" into a localized InitializeException. For example,
     * {"code":"1-2","updateUrl":"u"} passes "u" into boot_error_invalid_updateapp, and the same
     * code without updateUrl gives boot_error_refusal_invalid_app. It returns without throwing
     * only when the body is missing or unreadable.
     */
    private static void handleForbidden(Response response) throws InitializeException {
        ResponseBody entity = response.body();
        if (entity == null) {
            Log.d("InstallController", "Unable to get the response entry.");
            return;
        }

        String body = null;
        try {
            body = entity.string();
        } catch (Exception e) {
            Log.w("InstallController", "Unable to get the response body as text.", e);
            return;
        }
        try {
            JSONObject result = new JSONObject(body);
            String code = result.optString("code");

            if (StringUtils.isEmpty(code)) {
                throw new InitializeException(CAPManager.getString("boot_error_refusal_unknow"));
            } else if (code.equals("1-1")) {
                throw new InitializeException(CAPManager.getString("boot_error_refusal_unknow_app"));
            } else if (code.equals("1-2")) {
                String updateUrl = result.optString("updateUrl");
                if (StringUtils.isEmpty(updateUrl)) {
                    throw new InitializeException(CAPManager.getString("boot_error_refusal_invalid_app"));
                } else {
                    throw new InitializeException(CAPManager.getString("boot_error_invalid_updateapp", new String[]{updateUrl}));
                }
            } else if (code.equals("2-1")) {
                throw new InitializeException(CAPManager.getString("boot_error_refusal_phone_disabled"));
            } else if (code.equals("2-2")) {
                throw new InitializeException(CAPManager.getString("boot_error_refusal_phone_session_timeout"));
            } else if (code.equals("3-1") || code.equals("3-2") || code.equals("3-3")) {
                throw new InitializeException(CAPManager.getString("boot_error_refusal_unknow_user"));
            } else {
                throw new InitializeException(CAPManager.getString("boot_error_refusal_unknow"));
            }
        } catch (JSONException e) {
            Log.w("InstallController", "Unable to parse the response body to JSON object.", e);
            throw new InitializeException(CAPManager.getString("boot_error_refusal_unknow"));
        }
    }

    /**
     * Renames the apps folder to ".tempApp" beside it, deleting an earlier ".tempApp" first, and
     * recreates an empty apps folder. If the rename fails, apps still exists, so it is left in
     * place and later writes overwrite files inside it. If apps did not exist, nothing is created.
     */
    public void replaceOldApps(File apps) {
        File parent = apps.getParentFile();

        File tempApp = new File(parent, "/.tempApp");

        if (apps.exists()) {
            FileUtils.deleteQuietly(tempApp);
            apps.renameTo(tempApp);

            if (!apps.exists()) {
                apps.mkdirs();
            }
        }
    }

    /**
     * Each zip read copies at most 4096 bytes before fanning out to the targets.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator keeps "/x/apps2"
     * from counting as inside "/x/apps". For example, "/x/apps/../etc/f" resolves to "/x/etc/f"
     * and is rejected. The base folder itself, and any path that cannot be resolved, also returns
     * false.
     */
    private static boolean isWithinDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Picks the zip source in order: the configured pre-install package file, then the asset
     * "apps_<env>.zip" (for example "apps_uat.zip"), then "apps.zip". Each call returns a fresh
     * stream, which the caller closes. If "apps.zip" is also missing, the IOException propagates.
     */
    public ZipInputStream openAppsZip(AssetManager assets) throws IOException {
        InputStream assetIO = null;


        File file = new File(globalSandbox.config.getPreInstallPackagePath());
        if (file.exists()) {
            assetIO = new FileInputStream(file);
        }
        if (assetIO == null) {
            try {
                assetIO = assets.open("apps_" + globalSandbox.config.getEnv() + ".zip", AssetManager.ACCESS_STREAMING);
            } catch (Exception e) {
                IOUtils.closeQuietly(assetIO);
                assetIO = assets.open("apps.zip", AssetManager.ACCESS_STREAMING);
            }
        }
        return new ZipInputStream(assetIO);
    }

    @Override
    public void onInitializeException(final InitializeException e) {
        final String message = e.getLocalizedMessage();
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setCancelable(false)
                        .create();
                builder.setTitle("Error");
                builder.setMessage(message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        controllCallBack.dealInitializeException();
                    }
                });
                builder.show();
            }
        });

    }

    /**
     * The ProgressMonitor methods do nothing here, so passing this controller as the monitor
     * reports no visible progress.
     */
    @Override
    public void init(long maxValue) {

    }

    @Override
    public void init(long maxValue, long initValue) {

    }

    @Override
    public long perform(long step) {
        return 0;
    }

    @Override
    public void done() {

    }

    @Override
    public void cancel() {

    }

}
