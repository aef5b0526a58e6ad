/*
 * Exercises the JS bridge of the Bootstrap app's "media" page in the way the page would. call
 * posts a JSON message with handlerName, data and callbackId to the WebView's WVJBInterface
 * object. toPage parses the last script the bridge evaluated in the WebView to read its reply.
 * Direct replies carry a responseId that matches the callbackId, plus responseData. Results that
 * arrive later, such as after another activity returns or a download moves on, come as messages
 * carrying a page listener's handlerName and data, which pageGot checks. Tests that leave the page
 * capture the started intent through ShadowActivity and feed a result back with receiveResult.
 */
package com.solrotor.tni.cus.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.download.DownLoadService;
import com.download.DownLoadTask;
import com.hp.eos.android.activity.CameraActivity;
import com.hp.eos.android.service.DeviceServicesTest;
import com.hp.eos.android.service.WeixinServiceTest;
import com.image.view.ImageSelectorActivity;
import com.jsbridge.WVJBWebView;
import com.solrotor.tni.camera.CameraBankActivity;
import com.solrotor.tni.ui.activity.AppStart;
import com.solrotor.tni.ui.activity.CAPActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The page of the Bootstrap app's "media" page calls Java through the JS bridge: each call goes
 * in through the bridge's JavaScript interface, as the page's script sends it, and each answer is
 * read from the script the bridge runs in the page.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    /**
     * Set up anew for each test by open.
     */
    private CAPActivity activity;
    /**
     * The WebView inside the page's "web" widget; every call and every reply goes through it.
     */
    private WVJBWebView web;

    @Before
    public void open() throws Exception {
        activity = AppStart.start();
        // Opens the "media" page, then takes the widget named "web" from that page.
        web = ((WebViewWidget) AppStart.pageObject(AppStart.openPage("media"), "web")).webView;
        // Granted before any handler runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The page calls a Java handler, as its bridge script does. */
    private void call(String handler, Object data) throws Exception {
        // Evaluating an empty script replaces the shadow's last evaluated script, so toPage
        // afterwards sees only what this call produced, or an empty object.
        web.evaluateJavascript("", null);
        // The callbackId is always js1, so every direct reply must carry responseId js1.
        JSONObject message = new JSONObject().put("handlerName", handler).put("data", data).put("callbackId", "js1");
        ((WVJBWebView.Bridge) shadowOf(web).getJavascriptInterface("WVJBInterface")).postMessage(message.toString());
        AppStart.waitFor(() -> true);
    }

    /** The last message the bridge sent to the page; empty when it sent none since the call. */
    private JSONObject toPage() {
        // The bridge sends "WebViewJavascriptBridge._handleMessageFromJava(" + JSON + ");". The
        // JSON is the text after the last such head, with the final two characters cut:
        // "..._handleMessageFromJava({\"a\":1});" gives {"a":1}. A null or different script gives
        // an empty object, and a payload that is not valid JSON fails the test.
        String js = shadowOf(web).getLastEvaluatedJavascript();
        String head = "WebViewJavascriptBridge._handleMessageFromJava(";
        int at = js == null ? -1 : js.lastIndexOf(head);
        try {
            return at < 0 ? new JSONObject() : new JSONObject(js.substring(at + head.length(), js.length() - 2));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * optString gives "" on the empty object, so this stays false until the named listener's
     * message arrives, which suits polling with waitFor.
     */
    private boolean pageGot(String handler) {
        return handler.equals(toPage().optString("handlerName"));
    }

    @Test
    public void answersComeBackToTheCallAndWeChatAnswersNotInstalled() throws Exception {
        // This handler answers straight away, in the reply to the call.
        call("getAppVersion", null);
        assertEquals("js1", toPage().getString("responseId"));
        assertEquals("1.0", toPage().getString("responseData"));

        // The app is not installed in the test environment, so the check answers false. The pay,
        // auth and share handlers each answer "no install", and that answer is polled for.
        call("callIsWXInstalled", null);
        assertEquals(false, toPage().get("responseData"));
        for (String handler : Arrays.asList("callWXPay", "callWXAuth", "callWXShare")) {
            call(handler, "{\"package\":\"p\",\"nonceStr\":\"n\",\"partnerId\":\"1\",\"prepayId\":\"2\",\"sign\":\"s\",\"timestamp\":\"3\"}");
            assertTrue(handler, AppStart.waitFor(() -> "no install".equals(toPage().opt("responseData"))));
        }
    }

    @Test
    public void weChatAnswersReachThePageThroughTheEntryActivity() throws Exception {
        // With an API that answers, the auth result goes through the entry activity. It reaches
        // the page as a weixinAuthListener message whose data is JSON text holding the code and a
        // type of "3".
        HtmlInterface.wxservice.setApi(WeixinServiceTest.answeringApi());
        call("callWXAuth", "{\"state\":\"s1\"}");
        WeixinServiceTest.answerAuth("C1", "s1");
        assertTrue(pageGot("weixinAuthListener"));
        JSONObject auth = new JSONObject(toPage().getString("data"));
        assertEquals("C1", auth.getString("code"));
        assertEquals("3", auth.getString("type"));
    }

    @Test
    public void aliPayAnswersUnpaid() throws Exception {
        // The data is a URL-encoded order string. The answer comes later as a listener message
        // whose data holds resultStatus.
        call("callAliPay", "app_id%3D1%26biz_content%3D%7B%7D");
        assertTrue(AppStart.waitFor(() -> pageGot("aliPayListener")));
        assertEquals("6001", new JSONObject(toPage().getString("data")).getString("resultStatus"));
    }

    @Test
    public void downloadsPauseResumeReportAndDelete() throws Exception {
        // A request without Range gets the full 256 KiB body of 7s, throttled to 16 KiB per 100
        // ms. That makes the download take about 1.6 s, so it is still running when stop arrives.
        // With Range, the header's digits are the start offset: "bytes=65536-" gives 65536,
        // answered with 206 and the remaining 196608 bytes.
        final byte[] body = new byte[256 * 1024];
        Arrays.fill(body, (byte) 7);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String range = request.getHeader("Range");
                if (range == null) {
                    return new MockResponse().setBody(new Buffer().write(body)).throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS);
                }
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                return new MockResponse().setResponseCode(206)
                        .setHeader("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length)
                        .setBody(new Buffer().write(body, from, body.length - from));
            }
        });
        // Bound to loopback; port 0 lets the system choose a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            String url = server.url("/files/report.pdf").toString();
            // The file the download for this url is saved to, used to check its size and removal.
            File file = DownLoadTask.getSavePath(url);
            call("callDownload", new JSONObject().put("url", url).put("tag", "start"));
            assertTrue(AppStart.waitFor(() -> pageGot("downloadListener")));
            assertEquals(url, new JSONObject(toPage().getString("data")).getString("url"));

            // stop pauses the download: the status listener message and a later callStatus reply
            // must both report SUSPEND.
            call("callDownload", new JSONObject().put("url", url).put("tag", "stop"));
            assertTrue(AppStart.waitFor(() -> pageGot("downStatusListener")));
            JSONObject paused = new JSONObject(toPage().getString("data"));
            assertEquals(DownLoadService.DOWNLOAD_STATUS_SUSPEND, paused.getInt("status"));
            assertEquals(url, paused.getString("url"));
            call("callStatus", new JSONObject().put("url", url));
            assertEquals(DownLoadService.DOWNLOAD_STATUS_SUSPEND, new JSONObject(toPage().getString("data")).getInt("status"));

            // The second start resumes: takeRequest returns requests in arrival order, so the
            // first has no Range and the second asks for bytes from an offset. The finished file
            // must still be exactly the body length.
            call("callDownload", new JSONObject().put("url", url).put("tag", "start"));
            assertTrue(AppStart.waitFor(() -> file.exists()));
            assertEquals(body.length, file.length());
            assertTrue(server.takeRequest().getHeader("Range") == null);
            assertTrue(server.takeRequest().getHeader("Range").startsWith("bytes="));
            call("callStatus", new JSONObject().put("url", url));
            assertEquals(DownLoadService.DOWNLOAD_STATUS_COMPLETED, new JSONObject(toPage().getString("data")).getInt("status"));

            // delete removes the file, and the status goes back to DEFAULT.
            call("callDownload", new JSONObject().put("url", url).put("tag", "delete"));
            assertFalse(file.exists());
            call("callStatus", new JSONObject().put("url", url));
            assertEquals(DownLoadService.DOWNLOAD_STATUS_DEFAULT, new JSONObject(toPage().getString("data")).getInt("status"));
        } finally {
            server.shutdown();
        }
    }

    /** The media store's image paths. */
    public static class ImagePaths extends DeviceServicesTest.RowsProvider {
        @Override
        protected Object[][] rows() {
            // Four rows, one more than the picker is allowed to return.
            return new Object[][] { { "/a.jpg" }, { "/b.jpg" }, { "/c.jpg" }, { "/d.jpg" } };
        }
    }

    @Test
    public void pickedAndTakenImagesReachThePage() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // "3" sets the picker's limit. All four rows are clicked, then the root's first child,
        // which acts as the confirm button, is pressed. The selector's result is handed back to
        // the page's activity.
        call("callImagePicker", "3");
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        Robolectric.setupContentProvider(ImagePaths.class, MediaStore.AUTHORITY);
        ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, picker.intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(1);
        for (int i = 0; i < 4; i++) {
            list.performItemClick(null, i, i);
        }
        root.getChildAt(0).performClick();
        // at most three, as the page asked
        shadow.receiveResult(picker.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        assertTrue(AppStart.waitFor(() -> pageGot("imagePickerListener")));
        // Only the first three picks come back, joined by commas.
        assertEquals("/a.jpg,/b.jpg,/c.jpg", toPage().getString("data"));

        // Registers an activity that can resolve the capture intent so the handler can start it.
        // cameraPath is read before the result arrives, and it is the path that must reach the
        // page.
        ResolveInfo systemCamera = new ResolveInfo();
        systemCamera.activityInfo = new ActivityInfo();
        systemCamera.activityInfo.packageName = "com.example.camera";
        systemCamera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), systemCamera);
        call("callCamera", null);
        ShadowActivity.IntentForResult os = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, os.intent.getAction());
        String taken = HtmlInterface.cameraPath;
        shadow.receiveResult(os.intent, Activity.RESULT_OK, new Intent());
        assertTrue(AppStart.waitFor(() -> pageGot("cameraListener")));
        assertEquals(taken, toPage().getString("data"));

        // The test writes an 8x8 JPEG to the output Uri the handler passed before returning OK.
        // The reply must give that path along with a non-empty base64 of the image.
        call("callIDCardCamera", "true");
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertTrue(AppStart.waitFor(() -> pageGot("idCardCameraTakeListener")));
        JSONObject photo = new JSONObject(toPage().getString("data"));
        assertEquals(output.getPath(), photo.getString("path"));
        assertFalse(photo.getString("base64").isEmpty());

        call("callBankCardCamera", "front");
        ShadowActivity.IntentForResult bank = shadow.getNextStartedActivityForResult();
        assertEquals(CameraBankActivity.class.getName(), bank.intent.getComponent().getClassName());
        // A canceled result with no data must lead to the cancel listener message.
        shadow.receiveResult(bank.intent, Activity.RESULT_CANCELED, null);
        assertTrue(AppStart.waitFor(() -> pageGot("bankCardCameraCancelListener")));
    }

    @Test
    public void savePicWritesThePageImageToTheAlbum() throws Exception {
        // The page sends a PNG as a data URI. The direct reply is the path of the saved file,
        // which must decode as an image.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        call("callSavePic", new JSONObject().put("name", "shot")
                .put("base64", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
        File saved = new File(toPage().getString("responseData"));
        assertTrue(saved.getPath(), saved.length() > 0);
        assertNotNull(BitmapFactory.decodeFile(saved.getPath()));
    }

    @Test
    public void deviceHandlersDialTextKeepTheScreenOnAndClose() throws Exception {
        // Each handler starts an activity with the matching Uri; the sms handler also sets its
        // text in the sms_body extra.
        call("callTelNumber", "10086");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals("tel:10086", dial.getDataString());
        call("callSmsNumber", new JSONObject().put("number", "10086").put("message", "hi"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));

        // keep sets FLAG_KEEP_SCREEN_ON on the window and cancel clears it.
        call("callKeepScreenOn", "keep");
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call("callKeepScreenOn", "cancel");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // up must report the window's resulting brightness back to the page.
        call("callScreenBrightness", "up");
        assertTrue(AppStart.waitFor(() -> pageGot("screenBrightnessListener")));
        assertEquals(activity.getWindow().getAttributes().screenBrightness,
                Float.parseFloat(toPage().getString("data")), 0.01f);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 4 and up raises it by one step. The page gets the new level as a
        // fraction of the maximum, formatted to two decimals: with a maximum of 15, 5/15 gives
        // "0.33".
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        call("callVolume", "up");
        assertTrue(AppStart.waitFor(() -> pageGot("volumeListener")));
        double raised = 5.0 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(new DecimalFormat("0.00").format(raised), toPage().getString("data"));

        // closeApp finishes the activity.
        call("closeApp", null);
        assertTrue(activity.isFinishing());
    }
}
