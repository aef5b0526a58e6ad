/*
 * Finds companion packages that share this app's shared user id and copies resources out of each
 * package's bundled asset zip into the apps root. getAppsList and retreiveManifests read
 * "apps.list" and "*.manifest" entries from that zip. installPlugin asks the server for one skin
 * per app, builds a map from zip entry names to target paths out of the chosen manifests, and then
 * streams the matching entries to disk. An install is recorded in default shared preferences as
 * appId to version, and isPluginInstalled compares that record with the version the package now
 * carries.
 */
package com.hp.eos.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.hp.eos.android.activity.InstallController;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginUtils {

    private static final String TAG = PluginUtils.class.getSimpleName();

    private static final String RES_ZIP = "plugin_res.zip";
    private static final int DEFAULT_BUFFER_SIZE = 4096;

    /**
     * Returns every installed package whose sharedUserId equals this app's, excluding this app
     * itself; any failure is logged and yields the list gathered so far, possibly empty.
     */
    public static ArrayList<PackageInfo> getPluginPackageInfos() {
        Context context = CAPManager.getContext();
        ArrayList<PackageInfo> pluginpackages = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo currentPackageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            if (packages != null) {
                for (PackageInfo info : packages) {
                    if (currentPackageInfo.sharedUserId.equals(info.sharedUserId) && !context.getPackageName().equals(info.packageName)) {
                        pluginpackages.add(info);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getPluginPackageInfos -- " + e.toString());
        }
        return pluginpackages;
    }

    /**
     * Records the first key of the apps.list JSON as the app id, with its value as the version, in
     * default shared preferences; commit writes synchronously, so isPluginInstalled sees it
     * straight after.
     */
    public static void setPluginInstalled(String packageName) {
        try {
            String appsList = getAppsList(packageName);
            JSONObject appsListJson = new JSONObject(appsList);

            Iterator<String> keys = appsListJson.keys();
            if (keys.hasNext()) {
                String appId = keys.next();
                String version = appsListJson.optString(appId);
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CAPManager.getContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(appId, version);
                editor.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when a version was stored for the first app id in apps.list and that stored
     * version is not older than the packaged one. For example, packaged "1.2" with stored "1.3"
     * compares as <= 0 and counts as installed, while a stored "1.1" does not.
     */
    public static boolean isPluginInstalled(String packageName) {
        try {
            String appsList = getAppsList(packageName);
            if (appsList == null) {
                return false;
            }
            JSONObject appsListJson = new JSONObject(appsList);

            Iterator<String> keys = appsListJson.keys();
            if (keys.hasNext()) {
                String appId = keys.next();
                String version = appsListJson.optString(appId);

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CAPManager.getContext());
                String installed = sharedPref.getString(appId, "");
                Log.d(TAG, "appId = " + appId + "; version = " + version + "; installed = " + installed);
                if (!TextUtils.isEmpty(installed)) {
                    // The packaged version comes first, so a result <= 0 means the stored record
                    // already covers it.
                    if (OSUtils.compareVersion(version, installed) <= 0) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts the device info map and apps.list to the skin API through InstallController, and
     * copies the result into a new HashMap; an InitializeException gives null, which installPlugin
     * treats as failure.
     */
    public static HashMap<String, String> calculateSkins(String appsList, GlobalSandbox globalSandbox) {
        EOSMap appclient$deviceInfo = globalSandbox.getMap("$deviceInfo");
        String calculateApiUrl = getCalculateApiUrl(globalSandbox);
        try {
            Map<String, String> skins = InstallController.calculateSkins(calculateApiUrl, appclient$deviceInfo, appsList, globalSandbox);
            return new HashMap<String, String>(skins);
        } catch (InitializeException e) {
            Log.e(TAG, "calculateSkins -- " + e.toString());
            return null;
        }
    }

    /**
     * The "$server" value is joined to the path segment as is, so it must already end with a
     * slash.
     */
    public static String getCalculateApiUrl(GlobalSandbox globalSandbox) {
        String url = globalSandbox.get("$server").toString() + "mobilityappskins";
        return url;
    }

    /**
     * Runs the full install: read apps.list, ask the server for skins, extract, and only on a
     * successful extraction record the version so later isPluginInstalled checks pass.
     */
    public static boolean installPlugin(String packageName, GlobalSandbox globalSandbox) {
        String appsDir = globalSandbox.getAppsRoot().getAbsolutePath() + File.separator;

        String appsList = getAppsList(packageName);

        HashMap<String, String> skins = calculateSkins(appsList, globalSandbox);

        boolean extractSuccess = false;
        if (skins == null) {
            Log.e(TAG, "Unable to get the best skins from the server side.");
        } else {
            extractSuccess = unzip(packageName, appsDir, skins);
        }

        if (extractSuccess) {
            setPluginInstalled(packageName);
        }
        return extractSuccess;
    }

    /**
     * Opens and scans the whole plugin zip just to read apps.list; null means the entry was absent
     * or the zip could not be read.
     */
    public static String getAppsList(String packageName) {
        Log.d(TAG, "getAppList");
        HashMap<String, String> manifests = retreiveManifests(packageName, RES_ZIP);
        String appsList = manifests.get("apps.list");
        if (appsList == null) {
            Log.e(TAG, "Unable to find the apps.list from the apps.zip");
        }
        return appsList;
    }

    /**
     * Reads the named asset from the other package's context as a zip and keeps the text of
     * "apps.list" and of every "*.manifest" entry, keyed by full entry name. Read errors are
     * logged and return whatever was collected, possibly an empty map.
     */
    private static HashMap<String, String> retreiveManifests(String packageName, String file) {
        HashMap<String, String> results = new HashMap<>();
        InputStream input;
        ZipInputStream zipInput = null;
        try {
            input = CAPManager.getContext().createPackageContext(packageName, 0).getAssets().open(file);
            zipInput = new ZipInputStream(input);
            ZipEntry zipEntry;
            while ((zipEntry = zipInput.getNextEntry()) != null) {
                if (zipEntry.getName().equals("apps.list") || zipEntry.getName().endsWith(".manifest")) {
                    // IOUtils.toString reads only up to the end of the current entry, because
                    // ZipInputStream reports end of stream at each entry boundary.
                    results.put(zipEntry.getName(), IOUtils.toString(zipInput));
                }
                zipInput.closeEntry();
            }

        } catch (IOException e) {
            Log.e(TAG, "Unable to get apps.list and manifest files from the asset " + file, e);
        } catch (NameNotFoundException e) {
            Log.e(TAG, "Unable to get apps.list and manifest files from package " + packageName, e);
        } finally {
            if (zipInput != null) {
                IOUtils.closeQuietly(zipInput);
            }
        }
        return results;
    }

    /**
     * Makes sure the apps root exists, then extracts; only an IOException from the extraction
     * turns the result to false.
     */
    public static boolean unzip(String packageName, String appsRoot, Map<String, String> skins) {
        Log.d(TAG, "unzip");
        boolean extractSuccess = true;
        try {
            File dir = new File(appsRoot);
            if (dir.exists() == false || dir.isDirectory() == false) {
                if (!dir.mkdirs()) {
                    Log.e(TAG, dir.getAbsolutePath() + " cannot create.");
                }
            }

            unzip(packageName, (HashMap<String, String>) skins, appsRoot, RES_ZIP);
        } catch (IOException e) {
            e.printStackTrace();
            extractSuccess = false;
        }
        return extractSuccess;
    }

    /**
     * Works in two passes over the same asset zip: first the manifests chosen by the skins are
     * turned into a map from zip entry name to one or more output paths, then the zip is streamed
     * once and each wanted entry is written to all of its paths.
     */
    private static void unzip(String packageName, HashMap<String, String> skins, String appsRoot, String file) throws IOException {
        HashMap<String, String> manifests = retreiveManifests(packageName, file);
        Map<String, String[]> files = new HashMap<>();
        int count = 0;
        // Each manifest line maps a target path to a zip entry name: "<path>\t<entry>"
        String flagPattern = "^(.+)\\t(\\w+)$";
        Pattern pattern = Pattern.compile(flagPattern, Pattern.MULTILINE);
        Iterator<Entry<String, String>> iter = skins.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, String> entry = iter.next();
            String name = entry.getKey();
            String skin = entry.getValue();
            // Each skin key is an app folder inside the zip, and every manifest path and entry
            // name is resolved against it.
            String dir = name + "/";

            // remove, not get, so a manifest that has been used cannot be picked up again as a
            // fallback for another key.
            String content = manifests.remove(dir + skin + ".manifest");
            if (TextUtils.isEmpty(content)) {
                // A missing "default" manifest has nothing else to fall back to; any other skin
                // falls back to "<app>/default.manifest", and the app is skipped if that is
                // missing too.
                if (skin.equals("default")) {
                    continue;
                }
                content = manifests.remove(dir + "default.manifest");
                if (TextUtils.isEmpty(content)) {
                    continue;
                }
            }

            Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                // Group 2 is the zip entry name and group 1 is the output path. For skin
                // {"mail":"dark"}, the line "img/a.png\tab12" makes entry "mail/ab12" write to
                // "mail/img/a.png".
                String target = matcher.group(2);
                String path = matcher.group(1);

                target = dir + target;
                path = dir + path;
                // One entry can feed several output paths, so its path array grows by one for each
                // further manifest line that names it.
                String[] list = files.remove(target);
                if (list == null) {
                    list = new String[1];
                    list[0] = path;
                    files.put(target, list);
                } else {
                    String[] newList = new String[list.length + 1];
                    for (int i = 0; i < list.length; i++) {
                        newList[i] = list[i];
                    }
                    newList[list.length] = path;
                    files.put(target, newList);
                }
                count++;
            }
        }

        Log.d(TAG, "Installing the built in mobility apps: " + count + " files.");
        InputStream input;
        ZipInputStream zipInput = null;
        try {
            input = CAPManager.getContext().createPackageContext(packageName, 0).getAssets().open(file);
            zipInput = new ZipInputStream(input);
            ZipEntry zipEntry = null;
            Set<String> dirs = new HashSet<String>();
            // The canonical root with a trailing separator is the prefix that every output must
            // start with, so manifest paths that climb out through ".." or links are skipped
            // instead of written.
            String rootPath = new File(appsRoot).getCanonicalPath();
            if (!rootPath.endsWith(File.separator)) {
                rootPath = rootPath + File.separator;
            }
            while ((zipEntry = zipInput.getNextEntry()) != null) {
                String target = zipEntry.getName();
                // Removing the entry means a duplicate entry name later in the zip is not
                // extracted a second time.
                String[] list = files.remove(target);
                if (list != null) {
                    OutputStream[] outs = new OutputStream[list.length];
                    for (int i = 0; i < list.length; i++) {
                        String name = list[i];
                        File targetFile = new File(appsRoot, name);
                        if (!targetFile.getCanonicalPath().startsWith(rootPath)) {
                            Log.w(TAG, "Skipping " + name + ", it is outside " + appsRoot);
                            continue;
                        }

                        String dirName = targetFile.getParent();
                        // The dirs set remembers parent folders already handled, so mkdirs is
                        // called at most once per folder.
                        if (dirs.contains(dirName) == false) {
                            dirs.add(dirName);
                            File dir = targetFile.getParentFile();
                            if (dir.exists() == false) {
                                dir.mkdirs();
                            }
                        }

                        // If any output for this entry cannot be opened, all outputs already
                        // opened are closed before the IOException aborts the whole extraction.
                        try {
                            FileOutputStream output = new FileOutputStream(targetFile);
                            outs[i] = output;
                        } catch (Exception e) {
                            Log.w(TAG, "Unable to create " + name, e);
                            for (int j = 0; j < outs.length; j++) {
                                IOUtils.closeQuietly(outs[j]);
                            }
                            throw new IOException("Unable to create " + name, e);
                        }
                    }

                    final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                    int n = 0;
                    // Each buffer read from the entry is written to every open output, so all
                    // copies are filled in one pass; skipped outputs are null and are passed over.
                    while (-1 != (n = zipInput.read(buffer))) {
                        for (int i = 0; i < outs.length; i++) {
                            OutputStream output = outs[i];
                            if (output != null) {
                                try {
                                    output.write(buffer, 0, n);
                                } catch (Exception e) {
                                    IOUtils.closeQuietly(output);
                                    outs[i] = null;
                                    for (int j = 0; j < outs.length; j++) {
                                        IOUtils.closeQuietly(outs[j]);
                                    }
                                    throw new IOException("Unable to write " + list[i], e);
                                }
                            }
                        }
                    }

                    for (int i = 0; i < outs.length; i++) {
                        IOUtils.closeQuietly(outs[i]);
                    }

                }
                zipInput.closeEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to get apps.list and manifest files from the apps.zip", e);
            throw e;
        } catch (NameNotFoundException e) {
            Log.e(TAG, "Unable to get apps.list and manifest files from the package " + packageName, e);
        } finally {
            if (zipInput != null) {
                IOUtils.closeQuietly(zipInput);
            }
        }
    }

}
