/*
 * Reads app files for a sandbox through an in-memory block LRU cache keyed by normalized absolute
 * path plus last-modified time, falling back to prepackaged resources resolved by the sandbox's
 * PrepkgFileManager when the file is not on disk. Each GlobalSandbox lazily gets its own cache in
 * a static map keyed by its hashCode, and cleanByGlobalSandbox empties and drops it along with the
 * matching bitmap cache in RealtimeDrawable.
 */
package com.hp.eos.android.cache;

import android.util.Log;

import com.hp.eos.android.jni.CMemoryBlockLruCache;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.prepkg.reader.PrepkgFileManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public final class FileCache {

    private static final String TAG = FileCache.class.getSimpleName();

    /**
     * Keyed by the sandbox's hashCode rather than the sandbox itself, so creation, lookup and
     * cleanup must all use that same hash.
     */
    private static final HashMap<Integer, CMemoryBlockLruCache> caches = new HashMap<Integer, CMemoryBlockLruCache>();

    /**
     * Creates the cache on first request with a capacity of MAX_SIZE (10 MiB) and reuses it
     * afterwards.
     */
    public static CMemoryBlockLruCache getBlockLruCache(GlobalSandbox sb)
    {
        CMemoryBlockLruCache r = caches.get(sb.hashCode());
        if (r == null) {
            // 10M
            r = new CMemoryBlockLruCache(MAX_SIZE);
            caches.put(sb.hashCode(), r);
        }
        return r;
    }

    /**
     * Returns the original file when there is no PrepkgFileManager, the entry is not packaged,
     * resolve yields null, or an IOException occurs; otherwise writes the resolved bytes to disk
     * and returns the new file.
     */
    public static File unpackageFile(File file, AppSandbox sb) {
        try {
            PrepkgFileManager prepkgFileManager = sb.getGlobalSandbox().prepkgFileManager;
            String absolutePath = file.getAbsoluteFile().getAbsolutePath();

            String appRoot = sb.getGlobalSandbox().getAppsRoot().getAbsolutePath() + "/";
            // Stripping the apps root leaves appId/entry, e.g. root /data/apps and file
            // /data/apps/app1/img/a.png give app1/img/a.png; the text after the first slash,
            // img/a.png, is the entry key.
            String relatePath = absolutePath.replace(appRoot, "");

            String fileEntryKey = relatePath.substring(relatePath.indexOf("/") + 1, relatePath.length());
            if (prepkgFileManager != null) {

                if (!prepkgFileManager.isExists(sb.getAppId(), fileEntryKey)) {
                    return file;
                }

                byte[] libresData = prepkgFileManager.resolve(sb.getAppId(), fileEntryKey);
                if (libresData != null) {
                    //restore file to path
                    File result = new File(sb.getAppPath(), fileEntryKey);

                    File parentFile = result.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }

                    FileOutputStream fos = new FileOutputStream(result);
                    fos.write(libresData);
                    fos.flush();
                    fos.close();
                    return result;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Returns null without a PrepkgFileManager; otherwise the first path segment after the apps
     * root (app1 in the example above) is the app id and the rest is the entry key.
     */
    public static byte[] readLibRes(File file, GlobalSandbox sb) throws IOException {

        if (sb.prepkgFileManager == null) {
            return null;
        }

        String absolutePath = file.getAbsoluteFile().getAbsolutePath();

        String appRoot = sb.getAppsRoot().getAbsolutePath() + "/";
        String relatePath = absolutePath.replace(appRoot, "");
        String appId = relatePath.substring(0, relatePath.indexOf("/"));

        String fileEntryKey = relatePath.substring(relatePath.indexOf("/") + 1, relatePath.length());

        return sb.prepkgFileManager.resolve(appId, fileEntryKey);
    }

    /**
     * Unlike readLibRes, the app id comes from the caller and the first path segment is discarded;
     * a missing manager or any exception yields false.
     */
    public static boolean isExist(File file, String appId, GlobalSandbox sb)
    {
        String absolutePath = file.getAbsoluteFile().getAbsolutePath();
        String appRoot = sb.getAppsRoot().getAbsolutePath() + "/";
        String relatePath = absolutePath.replace(appRoot, "");
        String fileEntryKey = relatePath.substring(relatePath.indexOf("/") + 1, relatePath.length());
        try {
            if (sb.prepkgFileManager == null)
                return false;
            return sb.prepkgFileManager.isExists(appId, fileEntryKey);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @SuppressWarnings("resource")
    public static InputStream readFileStream(File file, GlobalSandbox sb) {
        try {
            String path = FilenameUtils.normalize(file.getAbsolutePath());
            // lastModified is 0 for a missing file, so a prepackaged resource is cached under
            // timestamp 0.
            long time = file.lastModified();
            InputStream is = getStream(sb, path, time);
            if (is == null) {
                if (file != null && file.exists() && file.isFile()) {
                    is = FileUtils.openInputStream(file);
                    // The stream is returned open while the file is read again in full for the
                    // cache, only when it is under MAX_ITEM_SIZE (1 MiB); larger files are
                    // streamed uncached.
                    if (file.length() < MAX_ITEM_SIZE)
                        put(sb, path, time, FileUtils.readFileToByteArray(file));
                }
                // Reached when the path is not a regular file on disk; the prepackaged bytes are
                // wrapped in a stream and cached under the same size limit.
                if (is == null) {
                    byte[] err = readLibRes(file, sb);
                    if (err != null) {
                        is = new ByteArrayInputStream(err);
                        if (err.length < MAX_ITEM_SIZE)
                            put(sb, path, time, err);
                    }
                }
            } else {
                Log.d("loadimage", "[filecache]\thit " + file.getAbsolutePath());
            }
            return is;
        } catch (IOException e) {
            Log.w(TAG, e.getLocalizedMessage());
            return null;
        }
    }

    private static final int MAX_ITEM_SIZE = 1 * 1024 * 1024;
    private static final int MAX_SIZE = 10 * 1024 * 1024;

    public static byte[] get(GlobalSandbox sb, String key, long timestamp)
    {
        return getBlockLruCache(sb).get(key, timestamp);
    }

    public static InputStream getStream(GlobalSandbox sb, String key, long timestamp)
    {
        return getBlockLruCache(sb).getStream(key, timestamp);
    }

    public static void put(GlobalSandbox sb, String key, long timestamp, byte[] value)
    {
        getBlockLruCache(sb).put(key, value, timestamp);
    }

    /**
     * Empties each cache before dropping it from its map, for both the block cache and the bitmap
     * cache sharing the same hashCode key.
     */
    public static void cleanByGlobalSandbox(GlobalSandbox sb)
    {
        CMemoryBlockLruCache cache = caches.get(sb.hashCode());
        if (cache != null) {
            cache.evictAll();
            caches.remove(sb.hashCode());
        }

        BitmapLruCache bitmapCache = RealtimeDrawable.bitmpaCaches.get(sb.hashCode());

        if (bitmapCache != null) {
            bitmapCache.evictAll();
            RealtimeDrawable.bitmpaCaches.remove(sb.hashCode());
        }
    }

    public static byte[] readFile(File file, GlobalSandbox sb) {
        if (file == null) {
            return null;
        }
        try {
            String path = FilenameUtils.normalize(file.getAbsolutePath());
            long time = file.lastModified();
            byte[] buff = get(sb, path, time);
            // Same lookup order as readFileStream, but the bytes are cached whatever their size.
            if (buff == null) {
                if (file != null && file.exists() && file.isFile()) {
                    buff = FileUtils.readFileToByteArray(file);
                    put(sb, path, time, buff);
                }
                if (buff == null) {
                    byte[] err = readLibRes(file, sb);
                    if (err != null) {
                        buff = err;
                        put(sb, path, time, buff);
                    }
                }
            }
            return buff;
        } catch (IOException e) {
            Log.w(TAG, e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * A null or empty path returns null without touching the cache.
     */
    public static byte[] readFile(String path, GlobalSandbox sb) {
        return StringUtils.isEmpty(path) ? null : readFile(new File(path), sb);
    }
}
