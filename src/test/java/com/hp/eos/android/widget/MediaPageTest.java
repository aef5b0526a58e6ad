/*
 * Opens Bootstrap's "media" page and exercises its web view, images and video widget from scripts,
 * and through the WebViewClient the widget installed. A MockWebServer on a free loopback port
 * serves the image downloads and is shut down after every test. The web view loads nothing for
 * real, so Robolectric's shadow records what was asked of it. Results are read from the shadows,
 * from image drawables and from the event log the page scripts fill.
 */
package com.hp.eos.android.widget;

import static com.solrotor.tni.ui.activity.AppStart.events;
import static com.solrotor.tni.ui.activity.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ant.liao.GifView;
import com.hp.eos.android.sandbox.PageSandbox;
import com.solrotor.tni.cus.widget.WebViewWidget;
import com.solrotor.tni.ui.activity.AppStart;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Bootstrap app's "media" page: its web view and its images.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPageTest {
    /**
     * The server answers requests in the order responses were enqueued, so each test enqueues them
     * in the order its loads run.
     */
    private final MockWebServer server = new MockWebServer();
    private PageSandbox page;
    private WebView web;
    private WebViewClient client;

    @Before
    public void open() throws Exception {
        // Port 0 lets the system pick a free port, and server.url later builds addresses on that
        // port.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        AppStart.start();
        page = AppStart.openPage("media");
        idle();
        web = ((WebViewWidget) AppStart.pageObject(page, "web")).webView;
        // The client is taken from the shadow so tests can call its callbacks directly, as the web
        // view would.
        client = shadowOf(web).getWebViewClient();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** The bitmap the image view shows (the widget may inset it). */
    private static Bitmap shown(ImageView view) {
        // Unwraps a single InsetDrawable. Anything that is not a BitmapDrawable gives null.
        Drawable drawable = view.getDrawable();
        if (drawable instanceof InsetDrawable) {
            drawable = ((InsetDrawable) drawable).getDrawable();
        }
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Test
    public void webViewLoadsURLsFilesAndHtml() throws Exception {
        // ${SECURE_CODE} in the URL is replaced by the "$securecode" value before loading, as the
        // expected URL shows.
        AppStart.globalSandbox().put_value("$securecode", "S1");
        page.runLuaBufferDirect("web:loadURL('http://127.0.0.1:1/page?code=${SECURE_CODE}')", null);
        idle();
        assertEquals("http://127.0.0.1:1/page?code=S1", shadowOf(web).getLastLoadedUrl());

        // A relative path is resolved against the Bootstrap app's files, so the loaded URL ends
        // with the app folder and the path.
        page.runLuaBufferDirect("web:loadURL('error/no-connection.html')", null);
        idle();
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/Bootstrap/error/no-connection.html"));

        // loadHTML goes through loadDataWithBaseURL. The check looks for the markup inside the
        // data, which may wrap it.
        page.runLuaBufferDirect("web:loadHTML('<b>hi</b>', '')", null);
        idle();
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<b>hi</b>"));

        // execute passes the script through loadUrl, so the last loaded URL contains the code.
        page.runLuaBufferDirect("web:execute('go()')", null);
        idle();
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("go()"));
    }

    @Test
    public void pageLinksReachLua() throws Exception {
        assertTrue(client.shouldOverrideUrlLoading(web, "lua:///{\"func\": \"fromPage\", \"arg\": \"hi\"}"));
        client.shouldOverrideUrlLoading(web, "tel:123");
        client.shouldOverrideUrlLoading(web, "mailto:a@b");
        // The link events reach the script off this thread, so the test waits for two of them.
        assertTrue(AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                return events().size() >= 2;
            }
        }));
        assertEquals(java.util.Arrays.asList("lua hi", "scheme tel:123"), events());
    }

    @Test
    public void failedLoadShowsTheAppsErrorPage() throws Exception {
        // The failure is handled by loading the app's error page as data, filled with the failed
        // URL.
        client.onReceivedError(web, -2, "host lookup", "http://127.0.0.1:1/x");
        idle();
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("No connection to 'http://127.0.0.1:1/x'"));
    }

    @Test
    public void imagesShowGifsURLsAndThePlaceholder() throws Exception {
        ViewGroup spinner = (ViewGroup) ((AbstractUIWidget<?>) AppStart.pageObject(page, "spinner")).innerView();
        // The GIF shows in a GifView child rather than an ImageView.
        assertTrue(spinner.getChildAt(0) instanceof GifView);

        final ImageView remote = (ImageView) ((ViewGroup) ((AbstractUIWidget<?>) AppStart.pageObject(page, "remote")).innerView()).getChildAt(0);
        // A 404 for the first download.
        server.enqueue(new MockResponse().setResponseCode(404));
        page.runLuaBufferDirect("remote.src = '" + server.url("/broken.png") + "'", null);
        idle();
        // The download runs on another thread. idle, a pause, then idle again let its result post
        // back to the main looper.
        Thread.sleep(300);
        idle();
        // the broken image leaves the placeholder (16 x 16)
        assertEquals(16, shown(remote).getWidth());

        // A 3 x 3 PNG, told apart from the 16 x 16 placeholder by its width.
        Bitmap bitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(png.toByteArray())));
        page.runLuaBufferDirect("remote.src = '" + server.url("/good.png") + "'", null);
        assertTrue(AppStart.waitFor(new AppStart.Condition() {
            @Override
            public boolean holds() {
                // A request count of 2 proves the second image was fetched, not left over from the
                // first.
                return server.getRequestCount() == 2 && shown(remote) != null && shown(remote).getWidth() == 3;
            }
        }));
    }

    @Test
    public void videoPlaysAFileWithItsControlsAndTellsLua() throws Exception {
        VideoWidget movie = (VideoWidget) AppStart.pageObject(page, "movie");
        String path = "file://" + page.getAppSandbox().resolveFile("clip.mp4").getAbsolutePath();
        // ShadowMediaPlayer plays only sources it has info for. This info gives a 2000 ms duration
        // and a 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 100));

        page.runLuaBufferDirect("movie:play()", null);
        idle();
        // Robolectric creates no real surface, so the texture-available callback is called by hand
        // with a 320 x 120 size.
        movie.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 120);
        // the player loads on a thread of its own; it is ready when the controls have it
        assertTrue(AppStart.waitFor(() -> movie.player != null && movie.mControll.findViewById(
                com.hp.eos.android.R.id.video_play).hasOnClickListeners()));
        // 100 ms of looper time covers the 100 ms preparation delay, so "prepared" can fire.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(AppStart.waitFor(() -> events().contains("prepared")));
        assertTrue(events().contains("PlaybackStatePlaying"));

        // the play/pause control of the embedded controls pauses, then resumes
        android.view.View playButton = movie.mControll.findViewById(com.hp.eos.android.R.id.video_play);
        // The same button toggles: the first click pauses and sets isPause, the second clears it.
        playButton.performClick();
        idle();
        assertTrue(events().contains("PlaybackStatePaused"));
        assertTrue(movie.isPause);
        playButton.performClick();
        idle();
        assertFalse(movie.isPause);

        // Three seconds exceed the 2000 ms duration, so playback completes and "finished" reaches
        // the script.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(AppStart.waitFor(() -> events().contains("finished")));
    }
}
