/*
 * Fetches bitmaps, drawables and files by URL and caches them under a name hashed from the URL and
 * sandbox. Requests for the same name are merged. The first caller puts a callback list into a
 * pool map and starts the download on a shared four-thread executor; later callers only add their
 * callback. When the download ends, every waiting callback is notified and the entry is removed.
 * Bitmaps and files are cached on disk. Drawables use a per-sandbox in-memory LRU first, then a
 * database record that has an expiry and an etag, and the network last.
 */
package com.hp.eos.android.image;

import android.graphics.Bitmap;

import com.hp.eos.android.cache.BitmapLruCache;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.data.DBCache;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.CacheImageDBService;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.utils.ThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageLoader<T> {

    /**
     * All downloads from every load method share these four threads.
     */
    private static final Executor executor = Executors.newFixedThreadPool(4);

    /**
     * Maps a hashed file name to the callbacks waiting for it; an entry means a download is in
     * progress. Access is guarded by locking the map itself.
     */
    private static final Map<String, List<BitmapCallBack>> bitmapTaskPool = new HashMap<>(5);

    /**
     * A file already on disk is decoded and handed to the callback right away on the caller's
     * thread. Otherwise the callback runs later on an executor thread, with null if the download
     * failed.
     */
    public static void loadBitmap(final String url, File cache,
            final BitmapCallBack callBack, final GlobalSandbox sandbox) {
        final String filename = OSUtils.getHash(url, sandbox);
        final File file = new File(cache, filename);

        if (!cache.exists()) {
            cache.mkdirs();
        }

        if (file.exists()) {
            callBack.onLoaded(BitmapUtils.loadImage(file));
            return;
        }
        // Example: calls A and B for the same URL. A finds no list, stores [A] and submits a
        // download; B finds the list, adds itself and returns. The worker then calls A and B with
        // the same bitmap.
        synchronized (bitmapTaskPool) {
            List<BitmapCallBack> callBacks = bitmapTaskPool.get(filename);
            if (callBacks == null) {
                callBacks = new ArrayList<BitmapCallBack>();
                bitmapTaskPool.put(filename, callBacks);
                callBacks.add(callBack);
            } else {
                callBacks.add(callBack);
                return;
            }

        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (sandbox == null || sandbox.httpService == null)
                    return;
                boolean loaded = sandbox.httpService.download(url, file, null);
                Bitmap bitmap = null;
                if (loaded) {

                    bitmap = BitmapUtils.loadImage(file);
                }
                // Callbacks run while the pool lock is held, so new requests for any name wait
                // until they return.
                synchronized (bitmapTaskPool) {
                    List<BitmapCallBack> callBacks = bitmapTaskPool.get(filename);
                    if (callBacks != null) {
                        for (BitmapCallBack callBack : callBacks) {
                            callBack.onLoaded(bitmap);
                        }
                    }

                    // The entry is removed only after notifying, so the next request starts with a
                    // new disk check.
                    bitmapTaskPool.remove(filename);
                }
            }

        });
    }

    /**
     * Reports only whether the hashed file exists on disk; it also creates the cache directory.
     */
    public static boolean isLoad(String url, File cache, GlobalSandbox sandbox) {
        final String filename = OSUtils.getHash(url, sandbox);
        final File file = new File(cache, filename);
        if (!cache.exists()) {
            cache.mkdirs();
        }
        return file.exists();
    }

    /**
     * Pool of waiting drawable callbacks, keyed by hashed file name and used like bitmapTaskPool.
     */
    private static final Map<String, List<DrawableCallBack>> drawableTaskPool =
            new HashMap<String, List<DrawableCallBack>>(5);

    /**
     * Holds an etag for the anonymous subclass in loadHttpDrawable, which supplies the actual run
     * body.
     */
    static class DownLoadRunable implements Runnable {
        String etag;

        public void setEtag(String etag) {
            this.etag = etag;
        }

        @Override
        public void run() {

        }
    }

    /**
     * Tries the in-memory LRU for this sandbox, then the database record, and only then the
     * network. The sandbox must be non-null, because its hashCode is used before any null check.
     */
    public static void loadHttpDrawable(final String url, final DrawableCallBack callBack,
            final GlobalSandbox sandbox) {
        final String filename = OSUtils.getHash(url, sandbox);
        BitmapLruCache bitmapLruCache = RealtimeDrawable.bitmpaCaches.get(sandbox.hashCode());
        if (bitmapLruCache != null) {
            // Uses the same second argument as the put calls below.
            Bitmap bitmap = bitmapLruCache.get(filename, 10000001L);
            if (bitmap != null && !bitmap.isRecycled()) {
                RealtimeDrawable drawable = new RealtimeDrawable(bitmap, sandbox);
                drawable.setCurrentLoadPath(url);
                callBack.onLoaded(drawable);
                return;
            }
        }
        final CacheImageDBService cacheImageDBService = sandbox.cacheImageDBService;
        // Metadata record for this name, or null if none is stored.
        final DBCache cache = cacheImageDBService.exists(filename);
        // Network path: joins a download already in progress for this name or starts a new one.
        final DownLoadRunable load = new DownLoadRunable() {
            @Override
            public void run() {
                synchronized (drawableTaskPool) {
                    List<DrawableCallBack> callBacks = drawableTaskPool.get(filename);
                    if (callBacks == null) {
                        callBacks = new ArrayList<DrawableCallBack>();
                        drawableTaskPool.put(filename, callBacks);
                        callBacks.add(callBack);
                    } else {
                        callBacks.add(callBack);
                        return;
                    }
                }

                executor.execute(new Runnable() {
                    public void run() {
                        if (sandbox == null || sandbox.httpService == null)
                            return;
                        // Passes the etag set by the caller, which is null unless a stale record
                        // supplied one.
                        DBCache cache = sandbox.httpService.download(url,
                                1, etag, null, sandbox);
                        Bitmap bitmap = null;
                        BitmapLruCache cacheBitmap = RealtimeDrawable.bitmpaCaches.get(sandbox.hashCode());

                        if (cache != null) {
                            // If decoding throws, for example when memory runs out, the memory
                            // cache is emptied and decoding is tried once more.
                            try {
                                bitmap = cache.getBitmapData();
                            } catch (Throwable e) {
                                if (cacheBitmap != null) {
                                    cacheBitmap.evictAll();
                                }
                                try {
                                    bitmap = cache.getBitmapData();
                                } catch (Throwable e1) {
                                    e1.printStackTrace();
                                }
                            }
                            if (bitmap != null) {
                                RealtimeDrawable drawable = new RealtimeDrawable(bitmap, sandbox);
                                drawable.setCurrentLoadPath(url);
                                if (cacheBitmap == null) {
                                    cacheBitmap = new BitmapLruCache(
                                            CAPManager.getBitmapCacheSize());
                                    RealtimeDrawable.bitmpaCaches
                                            .put(sandbox.hashCode(), cacheBitmap);
                                }
                                // The bitmap is stored under the record's url_key, and the LRU for
                                // this sandbox is created on first use.
                                cacheBitmap.put(cache.url_key, bitmap, 10000001L);
                                synchronized (drawableTaskPool) {
                                    List<DrawableCallBack> callBacks =
                                            drawableTaskPool.get(filename);
                                    if (callBacks != null) {
                                        for (DrawableCallBack callBack : callBacks) {
                                            // All waiting callbacks receive the same drawable
                                            // instance.
                                            drawable.setCurrentLoadPath(url);
                                            callBack.onLoaded(drawable);
                                        }
                                    }
                                    drawableTaskPool.remove(filename);
                                }
                                // The record is saved to the database after the callbacks have
                                // run.
                                sandbox.cacheImageDBService.save(cache.url_key, cache);
                            } else {
                                synchronized (drawableTaskPool) {
                                    drawableTaskPool.remove(filename);
                                }
                            }
                        } else {
                            synchronized (drawableTaskPool) {
                                drawableTaskPool.remove(filename);
                            }
                        }
                    }
                });
            }
        };

        if (cache != null) {
            // expired is compared in seconds. Example: expired=1000 at now=999500 ms gives 999 s,
            // so the record is still fresh.
            if (cache.cacheable == 1 && cache.expired > System.currentTimeMillis() / 1000) {
                // A fresh record is read on a background thread. This path does not use the
                // drawable pool, so each request reads the record on its own.
                ThreadPool.executeBack(new Runnable() {
                    @Override
                    public void run() {
                        long startTime = System.currentTimeMillis();
                        DBCache existCache = cacheImageDBService.load(filename);
                        // A record with no stored data is deleted and the network path runs, still
                        // on this background thread.
                        if (existCache == null) {
                            cacheImageDBService.delete(filename);
                            load.run();
                            return;
                        }
                        Bitmap bitmap = null;
                        BitmapLruCache cacheBitmap = RealtimeDrawable.bitmpaCaches.get(sandbox.hashCode());

                        try {
                            bitmap = existCache.getBitmapData();
                        } catch (Throwable e) {
                            if (cacheBitmap != null) {
                                cacheBitmap.evictAll();
                            }
                            try {
                                bitmap = existCache.getBitmapData();
                            } catch (Throwable e1) {
                                e1.printStackTrace();
                            }
                        }

                        // Data that could not be decoded is dropped the same way and fetched
                        // again.
                        if (bitmap == null) {
                            cacheImageDBService.delete(filename);
                            load.run();
                            return;
                        }

                        if (cacheBitmap == null) {
                            cacheBitmap = new BitmapLruCache(CAPManager.getBitmapCacheSize());
                            RealtimeDrawable.bitmpaCaches.put(sandbox.hashCode(), cacheBitmap);
                        }
                        cacheBitmap.put(existCache.url_key, bitmap, 10000001L);
                        RealtimeDrawable drawable = new RealtimeDrawable(bitmap, sandbox);
                        drawable.setCurrentLoadPath(url);
                        callBack.onLoaded(drawable);
                    }
                });

            } else {
                // A stale or non-cacheable record is fetched again, carrying its etag.
                load.setEtag(cache.etag);
                load.run();
            }
        } else
            load.run();
    }

    /**
     * Pool of waiting file callbacks, used like bitmapTaskPool.
     */
    private static final Map<String, List<FileCallBack>> fileTaskPool = new HashMap<>(5);

    /**
     * Works like loadBitmap but hands over the File itself, or null if the download failed.
     */
    public static void loadFile(final String url, File cache, final FileCallBack callBack,
            final GlobalSandbox sandbox) {
        final String filename = OSUtils.getHash(url, sandbox);
        final File file = new File(cache, filename);

        if (!cache.exists()) {
            cache.mkdirs();
        }

        if (file.exists()) {
            callBack.onLoaded(file);
            return;
        }
        synchronized (fileTaskPool) {
            List<FileCallBack> callBacks = fileTaskPool.get(filename);
            if (callBacks == null) {
                callBacks = new ArrayList<FileCallBack>();
                fileTaskPool.put(filename, callBacks);
                callBacks.add(callBack);
            } else {
                callBacks.add(callBack);
                return;
            }

        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (sandbox == null || sandbox.httpService == null)
                    return;
                boolean loaded = sandbox.httpService.download(url, file, null);
                File filetemp = null;
                if (loaded) {
                    filetemp = file;
                }

                synchronized (fileTaskPool) {
                    List<FileCallBack> callBacks = fileTaskPool.get(filename);
                    if (callBacks != null) {
                        for (FileCallBack callBack : callBacks) {
                            callBack.onLoaded(filetemp);
                        }
                    }

                    fileTaskPool.remove(filename);
                }
            }

        });
    }

    /**
     * Receives a decoded bitmap, or null if loading failed.
     */
    public interface BitmapCallBack {

        public void onLoaded(Bitmap bitmap);

    }

    /**
     * Receives a drawable built from a cached or downloaded bitmap.
     */
    public interface DrawableCallBack {

        public void onLoaded(RealtimeDrawable drawable);

    }

    /**
     * Receives the cached file, or null if the download failed.
     */
    public interface FileCallBack {

        public void onLoaded(File file);

    }

}
