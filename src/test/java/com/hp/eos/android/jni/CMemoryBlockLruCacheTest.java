package com.hp.eos.android.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.eos.android.R;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CMemoryBlockLruCacheTest {

    @BeforeClass
    public static void loadNative() {
        com.hp.eos.luajava.LuaState.hello();
    }

    @Test
    public void keepsBytesInNativeMemoryUntilTheTimestampChanges() throws Exception {
        byte[] data = "local x = 1".getBytes("UTF-8");
        CMemoryBlockLruCache cache = new CMemoryBlockLruCache(1024);
        cache.put("a.lua", data, 7);

        assertArrayEquals(data, cache.get("a.lua", 7));
        assertArrayEquals(data, IOUtils.toByteArray(cache.getStream("a.lua", 7)));
        // a stale timestamp drops the entry
        assertNull(cache.get("a.lua", 8));
        assertNull(cache.get("a.lua", 7));
    }

    @Test
    public void resourcesComeFromTheBuild() {
        assertEquals("Order", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
