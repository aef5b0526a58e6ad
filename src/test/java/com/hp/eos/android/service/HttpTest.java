/*
 * Runs the started program's HTTP client and image loader against an OkHttp MockWebServer bound to
 * the loopback address. The tests cover query, header and form encoding, resumed and ranged
 * downloads, ETag revalidation of cached images, and the answer to a refused connection. Each test
 * queues the server's responses in the order the client will ask for them, calls the client, and
 * then takes the recorded requests in that same order to check what was sent. The server starts
 * before the container in @Before and shuts down in @After.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.eos.android.data.DBCache;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.solrotor.tni.ui.activity.AppStart;

import java.io.File;
import java.util.HashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HTTP through the started program's HttpService, against a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private final MockWebServer server = new MockWebServer();
    private GlobalSandbox gs;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port. server.url reads that port back.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        AppStart.start();
        gs = AppStart.globalSandbox();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void getAndPostWithQueryFormAndHeaders() throws Exception {
        server.enqueue(new MockResponse().setBody("got"));
        server.enqueue(new MockResponse().setBody("posted"));
        HashMap<String, Object> query = new HashMap<String, Object>();
        query.put("q", "a b");
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Test", "1");
        HashMap<String, Object> form = new HashMap<String, Object>();
        form.put("name", "Ann");

        // getAsString appends the query with form encoding, so the space in 'a b' arrives as +.
        assertEquals("got", gs.httpService.getAsString(server.url("/get").toString(), query, headers));
        // postAsString sends the map as a form-encoded body.
        assertEquals("posted", gs.httpService.postAsString(server.url("/post").toString(), form));

        RecordedRequest get = server.takeRequest();
        assertEquals("/get?q=a+b", get.getPath());
        assertEquals("1", get.getHeader("X-Test"));
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("name=Ann", post.getBody().readUtf8());
    }

    @Test
    public void downloadResumesAfterACut() throws Exception {
        File dest = new File(gs.getTempRoot(), "file.bin");
        // A .part file next to the destination holds the first five bytes, as a cut download would
        // leave it.
        FileUtils.writeStringToFile(new File(dest.getAbsolutePath() + ".part"), "01234", "UTF-8");
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 5-9/10").setBody("56789"));

        assertTrue(gs.httpService.download(server.url("/file").toString(), dest, null));

        // The Range header asks from byte 5, the length of the .part file. The five new bytes are
        // appended after it, and afterwards no .part file is left.
        assertEquals("bytes=5-", server.takeRequest().getHeader("Range"));
        assertEquals("0123456789", FileUtils.readFileToString(dest, "UTF-8"));
        assertFalse(new File(dest.getAbsolutePath() + ".part").exists());
    }

    @Test
    public void imageSentInTwoRangesKeepsBothParts() throws Exception {
        // The first answer covers bytes 0 to 2 of a total of 6, so the client must ask again from
        // byte 3.
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-2/6").setBody("abc"));
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 3-5/6").setBody("def"));

        DBCache cache = gs.httpService.download(server.url("/image").toString(), 1, null, null, gs);

        // The first recorded request is taken and set aside; only the second request's Range
        // matters.
        server.takeRequest();
        assertEquals("bytes=3-", server.takeRequest().getHeader("Range"));
        assertEquals("abcdef", new String(cache.data, "UTF-8"));
    }

    /**
     * Builds a real 2x2 PNG, so the loader can decode a bitmap from the response body.
     */
    private static okio.Buffer png() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return new okio.Buffer().write(out.toByteArray());
    }

    private com.hp.eos.android.utils.RealtimeDrawable load(String url) throws Exception {
        // Turns the callback-based loadHttpDrawable into a blocking call. The callback stores the
        // drawable in a one-element array, which the anonymous class can write to, and counts the
        // latch down. waitFor polls until the latch reaches zero.
        final com.hp.eos.android.utils.RealtimeDrawable[] loaded = new com.hp.eos.android.utils.RealtimeDrawable[1];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        com.hp.eos.android.image.ImageLoader.loadHttpDrawable(url, new com.hp.eos.android.image.ImageLoader.DrawableCallBack() {
            @Override
            public void onLoaded(com.hp.eos.android.utils.RealtimeDrawable drawable) {
                loaded[0] = drawable;
                done.countDown();
            }
        }, gs);
        AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                return done.getCount() == 0;
            }
        });
        return loaded[0];
    }

    @Test
    public void imagesAreCachedAndRevalidatedWithTheirETag() throws Exception {
        server.enqueue(new MockResponse().setBody(png()).setHeader("ETag", "\"a\""));
        String fresh = server.url("/fresh.png").toString();
        assertNotNull(load(fresh));
        // Clearing the in-memory bitmap cache makes the second load look beyond memory. Only one
        // request in total shows the stored copy was served without the network.
        com.hp.eos.android.utils.RealtimeDrawable.bitmpaCaches.clear();
        assertNotNull(load(fresh));
        assertEquals(1, server.getRequestCount());

        // no-cache means the stored copy must be checked again before use. The second load is
        // answered 304 with the same ETag, and the cached copy is kept.
        server.enqueue(new MockResponse().setBody(png()).setHeader("Cache-Control", "no-cache").setHeader("ETag", "\"b\""));
        server.enqueue(new MockResponse().setResponseCode(304).setHeader("ETag", "\"b\""));
        String stale = server.url("/stale.png").toString();
        assertNotNull(load(stale));
        com.hp.eos.android.utils.RealtimeDrawable.bitmpaCaches.clear();
        assertNotNull("an answer with the same ETag keeps the cached copy", load(stale));
        // Three requests in all: one for the fresh image and two for the stale one.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void refusedConnectionIsReportedToTheCaller() throws Exception {
        String url = server.url("/gone").toString();
        // The server is shut down after its URL is taken, so nothing listens on that port and the
        // connection is refused.
        server.shutdown();

        // A failed request comes back as null from getAsString and as false from download, with no
        // exception thrown.
        assertNull(gs.httpService.getAsString(url));
        assertFalse(gs.httpService.download(url, new File(gs.getTempRoot(), "x"), null));
    }
}
