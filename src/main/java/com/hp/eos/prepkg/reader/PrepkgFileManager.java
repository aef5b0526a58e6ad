/*
 * Serves files from one package to one device. The constructor reads the app index, maps apps by
 * name and creates a skin matcher and a skin reader that share the open RandomAccessFile. resolve
 * and isExists find an app by id, choose its best skin on first use and cache it, then look up a
 * file entry by path; resolve reads the bytes at the entry's offset. writeApps copies every app's
 * non-infixed files under the output directory. All reads share one file pointer, so each seeks
 * first, and the caller must call close.
 */
package com.hp.eos.prepkg.reader;

import com.hp.eos.prepkg.reader.model.DeviceInfo;
import com.hp.eos.prepkg.reader.model.MobilityApp;
import com.hp.eos.prepkg.reader.model.MobilityAppFile;
import com.hp.eos.prepkg.reader.model.MobilityAppSkin;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrepkgFileManager implements Closeable {

    private DeviceInfo deviceInfo;
    private RandomAccessFile pkgAccessFile;
    private List<MobilityApp> apps;
    private Map<String, MobilityApp> appIdMap;
    private BestSkinMatcher bestSkinMatcher;
    private MobilityAppSkinReader mobilityAppSkinReader;
    /**
     * Caches the matched and loaded skin per app name, so matching and skin loading happen at most
     * once per app.
     */
    private HashMap<String, MobilityAppSkin> appIdSkinMap;

    public PrepkgFileManager(DeviceInfo deviceInfo, File pkgFile) throws IOException {
        this.deviceInfo = deviceInfo;
        pkgAccessFile = new RandomAccessFile(pkgFile, "r");
        // If any setup step throws, the caller never gets an object to close, so the file is
        // closed here instead.
        boolean initialized = false;
        try {
            apps = readApps(pkgAccessFile);
            appIdMap = new HashMap<String, MobilityApp>();
            initAppIdMap(appIdMap, apps);
            bestSkinMatcher = new BestSkinMatcher(this.deviceInfo);
            appIdSkinMap = new HashMap<String, MobilityAppSkin>();
            mobilityAppSkinReader = new MobilityAppSkinReader(pkgAccessFile);
            initialized = true;
        } finally {
            if (!initialized) {
                pkgAccessFile.close();
            }
        }
    }

    public void close() throws IOException {
        pkgAccessFile.close();
    }

    private List<MobilityApp> readApps(RandomAccessFile file) throws IOException {
        MobilityAppReader reader = new MobilityAppReader();
        List<MobilityApp> apps = reader.load(file);
        return apps;
    }

    private void initAppIdMap(Map<String, MobilityApp> map, List<MobilityApp> apps) {
        for (MobilityApp entry : apps) {
            // Apps are keyed by name, so with duplicate names the later entry wins.
            map.put(entry.getAppName(), entry);
        }
    }

    /**
     * Returns null both for an unknown app id and for a path the chosen skin lacks.
     */
    public byte[] resolve(String appId, String appFilePath) throws IOException {
        // 查找应用
        MobilityApp app = findAppById(appId);
        if (app == null) {
            return null;
        }

        // 从缓存获取皮肤，若皮肤未存在，则匹配并读取数据。
        MobilityAppSkin skin = getSkin(bestSkinMatcher, app, pkgAccessFile);

        // 获取并读取文件内容
        MobilityAppFile appFile = skin.getFileByPath(appFilePath);
        if (appFile == null) {
            return null;
        }
        long offset = appFile.getOffset();
        int fileLen = appFile.getLength();

        // The position must be set on each call because the skin reader and earlier reads move the
        // shared pointer.
        pkgAccessFile.seek(offset);
        byte[] data = new byte[fileLen];
        pkgAccessFile.read(data);

        return data;
    }

    private MobilityAppSkin getSkin(BestSkinMatcher bestSkinMatcher, MobilityApp app, RandomAccessFile file)
            throws IOException {
        // The first call for an app matches among its skins, loads that skin's data from the
        // package, then stores it, so later calls skip both steps.
        MobilityAppSkin cachedSkin = appIdSkinMap.get(app.getAppName());
        if (cachedSkin == null) {
            cachedSkin = findBestMatchedSkin(app.getSkins());
            readSkinData(cachedSkin, mobilityAppSkinReader);
            appIdSkinMap.put(app.getAppName(), cachedSkin);
        }
        return cachedSkin;
    }

    private void readSkinData(MobilityAppSkin skin, MobilityAppSkinReader reader) throws IOException {
        reader.load(skin);
    }

    private MobilityAppSkin findBestMatchedSkin(List<MobilityAppSkin> skins) {
        return bestSkinMatcher.match(skins);
    }

    private MobilityApp findAppById(String appId) {
        return appIdMap.get(appId);
    }

    public void writeApps(File outputDir) throws IOException {
        for (MobilityApp app : apps) {
            MobilityAppSkin skin = getSkin(bestSkinMatcher, app, pkgAccessFile);
            List<MobilityAppFile> files = skin.getFiles();
            for (MobilityAppFile file : files) {
                // Infixed-path entries are skipped and never written to disk.
                if (file.isInfixedPath()) continue;
                File saveFile = new File(outputDir.getAbsolutePath() + "/" + app.getAppName() + "/" + file.getPath());
                // The canonical check rejects entries such as "../x" whose resolved path would
                // leave the output directory.
                if (!isInsideDir(outputDir, saveFile)) {
                    throw new IOException("Entry path is outside the output directory: " + file.getPath());
                }
                if (!saveFile.getParentFile().exists()) {
                    saveFile.getParentFile().mkdirs();
                }
                long offset = file.getOffset();
                int fileLen = file.getLength();

                pkgAccessFile.seek(offset);
                byte[] data = new byte[fileLen];
                pkgAccessFile.read(data);
                // An existing file at the same path is overwritten.
                FileOutputStream fs = new FileOutputStream(saveFile);
                fs.write(data);
                fs.flush();
                fs.close();
            }
        }
    }

    private static boolean isInsideDir(File dir, File target) throws IOException {
        String dirPath = dir.getCanonicalPath();
        // A trailing separator is added so that "/out" does not accept "/output/x" as being inside
        // it.
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return target.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Uses the same lookup as resolve without reading file bytes, though a first call for an app
     * still matches and loads its skin.
     */
    public boolean isExists(String appId, String appFilePath) throws IOException {
        // 查找应用
        MobilityApp app = findAppById(appId);
        if (app == null) {
            return false;
        }

        // 从缓存获取皮肤，若皮肤未存在，则匹配并读取数据。
        MobilityAppSkin skin = getSkin(bestSkinMatcher, app, pkgAccessFile);

        // 查找文件
        MobilityAppFile appFile = skin.getFileByPath(appFilePath);
        if (appFile == null) {
            return false;
        }
        return true;
    }

}
