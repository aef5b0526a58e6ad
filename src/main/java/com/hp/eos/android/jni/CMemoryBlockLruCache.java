/*
 * Caches byte arrays in native memory blocks under string keys, each block tagged with a
 * timestamp. A lookup hits only when the stored timestamp equals the one passed in. Otherwise the
 * stale entry is removed. Capacity is counted in bytes, and a block is released as soon as it
 * leaves the cache.
 */
package com.hp.eos.android.jni;

import android.support.v4.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class CMemoryBlockLruCache {

    private final LruCache<String, CMemoryBlock> cache;

    public CMemoryBlockLruCache(int maxSize) {
        cache = new LruCache<String, CMemoryBlock>(maxSize) {
            @Override
            protected int sizeOf(String key, CMemoryBlock value) {
                // Weighs entries in bytes, so maxSize is a byte budget. For example, with maxSize
                // 1000, two 400-byte blocks fit, and putting a third evicts the least recently
                // used one.
                return value.size;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, CMemoryBlock oldValue, CMemoryBlock newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // LruCache calls this on eviction, on remove and when put replaces a key, so the
                // displaced block's native memory is freed. Streams already taken from that block
                // will then throw.
                oldValue.release();
            }
        };
    }

    public byte[] get(String key, long timestamp) {
        CMemoryBlock block = cache.get(key);
        if (block != null) {
            if (block.getTimestamp() == timestamp) {
                InputStream in = block.getInputStream();
                if (in != null) {
                    try {
                        // Copies the whole block into a new Java array. An IOException is reported
                        // as a miss.
                        return IOUtils.toByteArray(in);
                    } catch (IOException e) {
                        return null;
                    }
                }
            } else {
                // Removing the stale entry releases its block through entryRemoved.
                cache.remove(key);
            }

        }
        return null;
    }

    public InputStream getStream(String key, long timestamp) {
        CMemoryBlock block = cache.get(key);
        if (block != null) {
            if (block.getTimestamp() == timestamp) {
                // The stream reads the native memory directly and fails once the block is evicted.
                return block.getInputStream();
            } else {
                cache.remove(key);
            }
        }
        return null;
    }

    public void put(String key, byte[] data, long timestamp) {
        // The data is copied into native memory, so the caller may reuse its array.
        CMemoryBlock block = new CMemoryBlock(data);
        block.setTimestamp(timestamp);
        cache.put(key, block);
    }

    public void evictAll() {
        cache.evictAll();
    }
}
