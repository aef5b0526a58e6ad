/*
 * Tests of native memory blocks and their cache. The native library is loaded once through
 * LuaState before any test runs.
 */
package com.hp.eos.android.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CMemoryBlockLruCacheTest {

    @BeforeClass
    public static void loadNative() {
        com.hp.eos.luajava.LuaState.hello();
    }

    @Test
    public void blockHoldsBytesInNativeMemoryUntilReleased() throws Exception {
        byte[] data = "local x = 1".getBytes("UTF-8");
        CMemoryBlock block = new CMemoryBlock(data);
        assertArrayEquals(data, IOUtils.toByteArray(block.getInputStream()));

        InputStream bytes = block.getInputStream();
        for (byte b : data) {
            assertEquals(b, bytes.read());
        }
        assertEquals(-1, bytes.read());
        byte[] part = new byte[5];
        // Reads three bytes into part starting at index 2, so the first two stay zero and "loc"
        // lands in part[2] to part[4].
        assertEquals(3, block.getInputStream().read(part, 2, 3));
        assertArrayEquals(new byte[] { 0, 0, 'l', 'o', 'c' }, part);

        InputStream open = block.getInputStream();
        block.release();
        // Once a block is released it gives no stream, and a stream opened before the release
        // fails with an IOException.
        assertNull(block.getInputStream());
        try {
            open.read();
            fail("a released block is read");
        } catch (IOException e) {
            assertEquals("block released", e.getMessage());
        }
    }

    @Test
    public void aPutBlockIsReadBackUntilItsTimestampChanges() throws Exception {
        CMemoryBlockLruCache cache = new CMemoryBlockLruCache(1024);
        byte[] data = "local x = 1".getBytes("UTF-8");
        cache.put("a.lua", data, 7);

        assertArrayEquals(data, cache.get("a.lua", 7));
        assertArrayEquals(data, IOUtils.toByteArray(cache.getStream("a.lua", 7)));
        // Each entry is tied to the timestamp it was put with. A lookup with another timestamp
        // misses and also drops the entry, so the later lookup with 7 misses too.
        assertNull(cache.get("a.lua", 8));
        assertNull(cache.get("a.lua", 7));
    }
}
