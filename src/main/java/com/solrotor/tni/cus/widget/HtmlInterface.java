/*
 * Bridges a WVJBWebView page to native Android features. The constructor stores the view in a
 * static field and, through regEvent, registers named handlers that JS calls for downloads, image
 * picking, camera and card capture, dialing, SMS, picture saving, brightness, volume, screen wake,
 * app version, the wxservice and AlipayService flows, and push. Results reach the page either
 * through the handler's WVJBResponseCallback or through callHandler to a named JS listener, posted
 * with CAPManager.runOnUiThread. The static methods let other code push results into whichever
 * view was stored last. TAG_PHOTO and cameraPath are public statics set as a photo flow starts.
 * The bitmap helpers at the end are static utilities for sampling, compressing and encoding
 * images.
 */
package com.solrotor.tni.cus.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.download.DownLoadService;
import com.google.gson.Gson;
import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.solrotor.tni.app.AbsApplication;
import com.solrotor.tni.service.AlipayService;
import com.solrotor.tni.service.BankCameraService;
import com.solrotor.tni.service.WebCallBack;
import com.solrotor.tni.service.WeixinService;
import com.solrotor.tni.ui.activity.CAPActivity;
import com.image.utils.FileUtils;
import com.image.view.ImageSelectorActivity;
import com.jsbridge.WVJBWebView;
import com.lanrerio.XGService;
import com.lanrerio.utils.ScreenBrightness;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

/**
 * Implements WeiXinPayCallBack so that wxservice, which is built with this instance, reports
 * outcomes to callBack and beginRequest.
 */
public class HtmlInterface implements WeixinService.WeiXinPayCallBack {
    /**
     * Static, so one view is shared by every instance and by the static callbacks, and each new
     * instance replaces it; static results always go to the page of the view stored last.
     */
    private static WVJBWebView webView;
    static Gson gson = new Gson();
    /**
     * Values are set by the handlers: 1 by callIDCardCamera before its permission check, 2 by
     * callImagePicker and 3 by callCamera, both after permission is granted.
     */
    public static int TAG_PHOTO = 1;//图片来源：1是身份证识别，2是图片选择，3是系统相机
    /**
     * Holds the absolute path of the file created for a camera capture, and is reset to null by
     * dealImageforOsCamera.
     */
    public static String cameraPath = "";//相机拍照的地址
    public AudioManager am;//动态获取和设置媒体音量
    /**
     * Last value returned by setnewBrightness; a "system" request reports this value without
     * reading the device, so it stays 0.5 until the first up or down.
     */
    private double screenNum = 0.5;//屏幕的亮度
    private String SD_PATH = "/mnt/sdcard/TNI_DOWNLOAD/";
    DecimalFormat format = new DecimalFormat("0.00");
    Executor executor = Executors.newFixedThreadPool(1);
    GlobalSandbox globalSandbox;
    /**
     * Static and replaced by each constructor; every WX handler uses whichever instance was built
     * last.
     */
    public static WeixinService wxservice;

    /**
     * The static webView must be assigned before regEvent, which calls registerHandler on it;
     * globalSandbox is assigned afterwards, which works because the handlers read it only when JS
     * invokes them.
     */
    public HtmlInterface(WVJBWebView webView, GlobalSandbox globalSandbox) {
        this.webView = webView;
        wxservice = new WeixinService(webView.getContext(), this, "YOUR_WECHAT_APP_ID");
        regEvent();
        this.globalSandbox = globalSandbox;
    }

    /**
     * 下载地址回调
     *
     * @param map
     */
    public static void down(final HashMap<String, String> map) {
        // Static entry point, so it can run before any instance has stored a view; with no view
        // the event is dropped.
        if (webView != null) {
            // Posted to the UI thread so the web view is touched there, whatever thread calls
            // down.
            CAPManager.runOnUiThread(new Runnable() {
                public void run() {
                    System.out.println(gson.toJson(map));
                    webView.callHandler("downloadListener",gson.toJson(map) , null);
                }
            });
        }
    }

    /**
     * 下载地址状态
     *
     * @param map
     */
    public static void downStatus(final HashMap<String, Object> map) {
        if (webView != null) {
            CAPManager.runOnUiThread(new Runnable() {
                public void run() {
                    webView.callHandler("downStatusListener",gson.toJson(map), null);
                }
            });
        }
    }

    /**
     * Registers each handler under the name JS uses to call it; handlers run only when the page
     * calls them, so the fields they read are looked up at that time.
     */
    public void regEvent() {
        //由JS向Java分发，可以带回调，或者不带
        webView.registerHandler("callDownload", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback function) {
                try {
                    // Expects JSON text with "url" and "tag"; getString throws on a missing key,
                    // and the exception is only logged, so the page gets no reply.
                    JSONObject jsonObject = new JSONObject(data.toString());
                    final String url = jsonObject.getString("url");
                    String tag = jsonObject.getString("tag");
                    // Only "start", "stop" and "delete" act; any other tag is ignored silently.
                    if (tag.equals("start")) {//开始下载
                        // Starting waits for storage permission; if it is denied,
                        // getPermissionFail is empty and nothing starts.
                        new PermissionHelper().checkPermission(webView.getContext(), new PermissionHelper.PermissionHelperListener() {
                            @Override
                            public void getPermissionSuccess(int requestCode) {
                                DownLoadService.getInstance().startDownLoad(url);
                            }

                            @Override
                            public void getPermissionFail(int requestCode) {
                            }
                        }, PermissionHelper.STORAGE);

                    } else if (tag.equals("stop")) {//停止下载
                        DownLoadService.getInstance().pauseDownLoad(url);
                    } else if (tag.equals("delete")) {//删除下载
                        DownLoadService.getInstance().cancelDownLoad(url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        webView.registerHandler("callStatus", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback function) {
                try {
                    JSONObject jsonObject = new JSONObject(data.toString());
                    String url = jsonObject.getString("url");
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("url", url);
                    // The status is whatever DownLoadService reports for the url; the reply goes
                    // to "downStatusListener" through downStatus, not through function.
                    map.put("status", DownLoadService.getInstance().getStatus(url));
                    downStatus(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        webView.registerHandler("callImagePicker", new WVJBWebView.WVJBHandler() {

            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback function) {
                globalSandbox.pageContainer.setPageActivityIntentCallback(new PageController.PageActivityIntentCallback() {
                    @Override
                    public void onResult(int i, int i1, Intent intent) {
                    }
                });
                new PermissionHelper().checkPermission(webView.getContext(), new PermissionHelper.PermissionHelperListener() {
                    @Override
                    public void getPermissionSuccess(int requestCode) {
                        // Checks for the same request code passed to checkPermission, so only a
                        // grant for this request opens the selector.
                        if (requestCode == 1004) {
                            TAG_PHOTO = 2;
                            int max = 1;
                            try {
                                // The payload is read as the maximum number of images; text that
                                // is not a number keeps 1, while "9" allows nine.
                                max = Integer.parseInt(data.toString());
                            } catch (Exception e) {
                            }
                            // Casts the view's context, so this needs a view hosted directly in an
                            // Activity.
                            ImageSelectorActivity.start((Activity) webView.getContext(), max, 1, false, false, false);
                        }
                    }

                    @Override
                    public void getPermissionFail(int requestCode) {

                    }
                }, PermissionHelper.STORAGE, 1004);

            }
        });

        webView.registerHandler("callCamera", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback function) {
                new PermissionHelper().checkPermission(webView.getContext(), new PermissionHelper.PermissionHelperListener() {
                    @Override
                    public void getPermissionSuccess(int requestCode) {
                        // Acts only on a grant carrying the 1012 code passed to checkPermission
                        // below.
                        if (requestCode == 1012) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            TAG_PHOTO = 3;
                            // 判断是否有相机
                            if (intent.resolveActivity(webView.getContext().getPackageManager()) != null) {
                                File photoFile = null;
                                photoFile = FileUtils.createCameraFile(webView.getContext());
                                // The target file is created and its path recorded before
                                // launching, so the path is known when the capture finishes.
                                cameraPath = photoFile.getAbsolutePath();
                                Uri photoUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(webView.getContext(), webView.getContext().getPackageName() + ".fileprovider", photoFile) : Uri.fromFile(photoFile);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                                // Launched through the page container with request code 67 and an
                                // empty result callback.
                                globalSandbox.pageContainer.startActivityForResult(intent, 67, new PageController.PageActivityIntentCallback() {
                                    @Override
                                    public void onResult(int i, int i1, Intent intent) {
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void getPermissionFail(int requestCode) {

                    }
                }, PermissionHelper.CAMERA, 1012);

            }
        });

        webView.registerHandler("callIDCardCamera", new WVJBWebView.WVJBHandler() {

            @Override
            public void handler(final Object data, WVJBWebView.WVJBResponseCallback function) {
                // Set before the permission check, so it changes even if permission is denied.
                TAG_PHOTO = 1;
                new PermissionHelper().checkPermission(webView.getContext(), new PermissionHelper.PermissionHelperListener() {
                    @Override
                    public void getPermissionSuccess(int requestCode) {
                        if (requestCode == 1003) {
                            // The exact text "true" selects mode 1 and anything else selects mode
                            // 2; this needs CAPActivity.instance to be set.
                            int mode = data.toString().equals("true") ? 1 : 2;
                            CAPActivity.instance.openit(mode);
                        }
                    }

                    @Override
                    public void getPermissionFail(int requestCode) {

                    }
                }, PermissionHelper.CAMERA, 1003);
            }
        });

        webView.registerHandler("callBankCardCamera", new WVJBWebView.WVJBHandler() {

            @Override
            public void handler(final Object data, WVJBWebView.WVJBResponseCallback function) {
                new PermissionHelper().checkPermission(webView.getContext(), new PermissionHelper.PermissionHelperListener() {
                    @Override
                    public void getPermissionSuccess(int requestCode) {
                        if (requestCode == 1005) {
                            // String.valueOf turns a null payload into the text "null" instead of
                            // throwing.
                            String openType = String.valueOf(data);
                            BankCameraService.openit(openType);
                        }
                    }

                    @Override
                    public void getPermissionFail(int requestCode) {

                    }
                }, PermissionHelper.CAMERA, 1005);
            }
        });

        webView.registerHandler("callTelNumber", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback function) {
                Log.i("unionPayListener", "testObjcCallback called: " + data);

                // DIAL opens the dialer with the number filled in and does not place the call; a
                // payload of "123" gives "tel:123".
                Intent phoneIntent = new Intent("android.intent.action.DIAL",
                        Uri.parse("tel:" + data));
                // NEW_TASK lets startActivity work when the view's context is not an Activity.
                phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                webView.getContext().startActivity(phoneIntent);
            }

        });

        webView.registerHandler("closeApp", new WVJBWebView.WVJBHandler() {

            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback function) {
                // Finishes only when the context is an Activity; otherwise the call does nothing.
                if (webView.getContext() instanceof Activity) {
                    ((Activity) webView.getContext()).finish();
                }
            }

        });

        /**
         * 唤起短信
         */
        webView.registerHandler("callSmsNumber", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback function) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                try {
                    // Expects JSON with "number" and "message"; optString gives "" for a missing
                    // key, and on a parse failure the intent is still started with no data set.
                    JSONObject jsonObject = new JSONObject(data.toString());
                    intent.setData(Uri.parse("smsto:" + jsonObject.optString("number")));
                    intent.putExtra("sms_body", jsonObject.optString("message"));
                } catch (Exception e) {
                    e.printStackTrace();

                }
                webView.getContext().startActivity(intent);
            }
        });

        /**
         * 保存图片
         */
        webView.registerHandler("callSavePic", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(final Object data, WVJBWebView.WVJBResponseCallback function) {
                new PermissionHelper().checkPermission(webView.getContext(), new PermissionHelper.PermissionHelperListener() {
                    @Override
                    public void getPermissionSuccess(int requestCode) {
                        if (requestCode == 1006) {
                            try {
                                JSONObject jsonObject = new JSONObject(data.toString());
                                // Reads "name" only so that a payload without it throws and aborts
                                // the save; the value is not used.
                                jsonObject.getString("name");
                                String base64 = jsonObject.getString("base64");
                                // Drops everything up to and including the first comma, so
                                // "data:image/png;base64,AAAA" becomes "AAAA"; with no comma
                                // indexOf returns -1, substring throws and the save is aborted in
                                // the catch below.
                                Bitmap bitmap = com.lanrerio.utils.FileUtils.base64ToPicture(base64.substring(base64.substring(0, base64.indexOf(",")).length() + 1, base64.length()));
                                if (bitmap == null) {
                                    System.out.println("=====--------------");
                                }
                                File sdCardDir = Environment.getExternalStorageDirectory();//获取SDCard目录

                                File sdCardDir1 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                                // A millisecond timestamp names the file, so quick repeated saves
                                // get distinct names unless two fall in the same millisecond.
                                String fileName = System.currentTimeMillis() + ".jpg";
                                File path;
                                // When the public DCIM directory exists the file goes to
                                // DCIM/Camera; otherwise it goes to TNI_DOWNLOAD under external
                                // storage.
                                if (sdCardDir1.exists()) {
                                    path = new File(sdCardDir1, "Camera/" + fileName);
                                } else {
                                    path = new File(sdCardDir.getPath() + "/TNI_DOWNLOAD", fileName);
                                }

                                // Creates any missing parent directories so that saveBitmap has a
                                // directory to write into.
                                if (!path.getParentFile().exists()) {
                                    path.getParentFile().mkdirs();
                                }
                                com.lanrerio.utils.FileUtils.saveBitmap(bitmap, path, fileName);
                                // Replies with the absolute path; any exception above means the
                                // page gets no reply.
                                function.onResult(path.getAbsolutePath());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void getPermissionFail(int requestCode) {

                    }
                }, PermissionHelper.STORAGE, 1006);

            }
        });

        /**
         * 屏幕亮度调节
         */
        webView.registerHandler("callScreenBrightness", new WVJBWebView.WVJBHandler() {

            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback function) {
                System.out.println("===" + data);
                // Each up or down moves brightness by a step of 20 through setnewBrightness and
                // reports the returned float formatted with two decimals, so 0.456 is sent as
                // "0.46".
                ScreenBrightness sb = new ScreenBrightness();
                DecimalFormat format = new DecimalFormat("0.00");
                if (data.equals("up")) {
                    int modValue = 20;//调节的步长
                    float currentNum = sb.setnewBrightness(modValue);
                    double tempNum = currentNum;
                    screenNum = tempNum;
                    screenCallback(format.format(tempNum));
                } else if (data.equals("down")) {
                    int modValue = -20;//调节的步长
                    float currentNum = sb.setnewBrightness(modValue);
                    double tempNum = currentNum;
                    screenNum = tempNum;
                    screenCallback(format.format(tempNum));
                } else if (data.equals("system")) {

                    // Reports the stored screenNum; before any adjustment this is "0.50".
                    screenCallback(format.format(screenNum));
                }

            }
        });

        /**
         * 音量调节
         */
        webView.registerHandler("callVolume", new WVJBWebView.WVJBHandler() {

            @Override
            public void handler(final Object data, WVJBWebView.WVJBResponseCallback function) {
                // A null payload returns before any audio work.
                if (data == null) return;
                am = (AudioManager) CAPManager.getCurrentActivity().getSystemService(Context.AUDIO_SERVICE);
                // The maximum music-stream volume is used to turn the current level into a
                // fraction; at level 7 of 15 the page gets "0.47".
                int maxVolume = am.getStreamMaxVolume(am.STREAM_MUSIC);
                DecimalFormat format = new DecimalFormat("0.00");
                System.out.println("===" + data);
                if (data.equals("up")) {
                    // Moves the music stream one step up, and the flag suppresses the feedback
                    // sound and vibration.
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    int now = am.getStreamVolume(am.STREAM_MUSIC);
                    System.out.println("now:" + now + "max:" + maxVolume);
                    double tempNum = ((double) now) / maxVolume;
                    System.out.println("百分数" + format.format(tempNum));
                    volumeCallback(format.format(tempNum));
                } else if (data.equals("down")) {
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, am.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    int now = am.getStreamVolume(am.STREAM_MUSIC);
                    System.out.println("now:" + now + "max:" + maxVolume);
                    double tempNum = ((double) now) / maxVolume;
                    System.out.println("百分数" + format.format(tempNum));
                    volumeCallback(format.format(tempNum));
                } else if (data.equals("system")) {
                    // "system" only reads the current level without changing it; other payload
                    // values do nothing.
                    double tempNum = ((double) am.getStreamVolume(am.STREAM_MUSIC)) / maxVolume;
                    System.out.println("百分数" + format.format(tempNum));
                    volumeCallback(format.format(tempNum));
                }
            }
        });

        /**
         * 防止屏幕熄灭
         */
        webView.registerHandler("callKeepScreenOn", new WVJBWebView.WVJBHandler() {

            @Override
            public void handler(final Object data, WVJBWebView.WVJBResponseCallback function) {
                // Only "keep" and "cancel" act, adding or clearing FLAG_KEEP_SCREEN_ON on
                // CAPActivity.instance's window.
                if (data.equals("keep")) {//防止熄屏
                    CAPActivity.instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (data.equals("cancel")) {//取消防止熄屏
                    CAPActivity.instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });

        /**
         * 获取app版本号
         */
        webView.registerHandler("getAppVersion", new WVJBWebView.WVJBHandler() {

            @Override
            public void handler(final Object data, WVJBWebView.WVJBResponseCallback function) {
                String version = null;
                try {
                    PackageInfo pInfo = null;
                    // If the lookup fails the reply is the fixed text "1.1.0", so the page always
                    // gets a version string.
                    pInfo = webView.getContext().getPackageManager().getPackageInfo(webView.getContext().getPackageName(), 16384);
                    version = pInfo.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                    version = "1.1.0";
                }
                function.onResult(version);
            }
        });

        //判断是否安装有微信
        webView.registerHandler("callIsWXInstalled", new WVJBWebView.WVJBHandler() {

            @Override
            public void handler(final Object data, WVJBWebView.WVJBResponseCallback function) {
                // Replies with whatever getInstalled returns.
                function.onResult(wxservice.getInstalled());
            }
        });

        //微信支付
        webView.registerHandler("callWXPay", new WVJBWebView.WVJBHandler() {

            @Override
            public void handler(final Object data, WVJBWebView.WVJBResponseCallback function) {
                try {
                    // Pays only when getInstalled is true; each required key must be present or
                    // getString throws and the reply is "param parse error".
                    if (wxservice.getInstalled()) {
                        JSONObject jsonObject = new JSONObject(data.toString());
                        HashMap<String, String> payInfo = new HashMap<String, String>();
                        payInfo.put("package", jsonObject.getString("package"));
                        payInfo.put("nonceStr", jsonObject.getString("nonceStr"));
                        payInfo.put("partnerId", jsonObject.getString("partnerId"));
                        payInfo.put("prepayId", jsonObject.getString("prepayId"));
                        payInfo.put("sign", jsonObject.getString("sign"));
                        // The JS key "timestamp" is stored under "timeStamp"; the payment outcome
                        // comes back later through callBack, not through function.
                        payInfo.put("timeStamp", jsonObject.getString("timestamp"));
                        wxservice.pay(payInfo);
                    } else {
                        // function is null when JS gave no callback, so the reply is skipped then.
                        if (function != null)
                            function.onResult("no install");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (function != null)
                        function.onResult("param parse error");
                }
            }
        });


        webView.registerHandler("callWXAuth", new WVJBWebView.WVJBHandler() {

            @Override
            public void handler(final Object data, WVJBWebView.WVJBResponseCallback function) {
                try {
                    if (wxservice.getInstalled()) {
                        // JSON.parse is cast to a map; a payload that is not a JSON object fails
                        // and is answered with "param parse error".
                        Map<String, String> params = (Map<String, String>) JSON.parse(data.toString());
                        wxservice.auth(params);
                    } else {
                        if (function != null)
                            function.onResult("no install");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (function != null)
                        function.onResult("param parse error");
                }
            }
        });

        webView.registerHandler("callWXShare", new WVJBWebView.WVJBHandler() {

            @Override
            public void handler(final Object data, WVJBWebView.WVJBResponseCallback function) {
                // Sharing runs on a new thread, so function.onResult is called from that thread
                // instead of the caller's.
                new Thread() {
                    public void run() {
                        try {
                            if (wxservice.getInstalled()) {
                                Map<String, String> params = (Map<String, String>) JSON.parse(data.toString());
                                wxservice.share(params);
                            } else {
                                if (function != null)
                                    function.onResult("no install");
                            }
                        } catch (Exception e) {
                            if (function != null)
                                function.onResult("param parse error");
                        }
                    }
                }.start();

            }
        });

        /**
         * 启动停止信鸽推送
         */
        webView.registerHandler("callXGPush", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(Object data, WVJBWebView.WVJBResponseCallback function) {
                try {
                    // "1" starts push with the application's push key and "0" unregisters; other
                    // numbers are ignored, and text that is not a number is only logged.
                    int dataInt = Integer.parseInt(data.toString());
                    if (dataInt == 1) {//启动推送
                        XGService.getInstance(CAPManager.getContext()).initXGPush(AbsApplication.getInstance().getPushkey());
                    } else if (dataInt == 0) {//关闭推送
                        XGService.getInstance(CAPManager.getContext()).unRegister();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        /**
         * 支付宝支付
         */
        webView.registerHandler("callAliPay", new WVJBWebView.WVJBHandler() {
            @Override
            public void handler(final Object data, WVJBWebView.WVJBResponseCallback function) {
                try {
                    // The payload is URL-decoded as UTF-8 before being passed to pay; the result
                    // object is serialized with Gson and posted to "aliPayListener" on the UI
                    // thread.
                    AlipayService.getInstance().pay(URLDecoder.decode(data.toString(), "utf-8"), new WebCallBack() {
                        @Override
                        public void back(final Object data) {
                            CAPManager.runOnUiThread(new Runnable() {
                                public void run() {
                                    webView.callHandler("aliPayListener",gson.toJson(data), null);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void callBack(HashMap<String, Object> flag) {
        if (webView != null) {
            if ("1".equals(flag.get("type"))) {
                webView.callHandler("weixinPayListener", gson.toJson(flag), null);
            } else if ("2".equals(flag.get("type"))) {
                webView.callHandler("weixinShareListener", gson.toJson(flag), null);
            } else if ("3".equals(flag.get("type"))) {
                webView.callHandler("weixinAuthListener", gson.toJson(flag), null);
            }
        }
    }

    @Override
    public void beginRequest() {
        if (webView != null) {
            webView.callHandler("weixinShareListener", "{}", null);
        }
    }

    /**
     * Sends the formatted text as it stands, for example "0.50".
     */
    public void screenCallback(final String num) {
        CAPManager.runOnUiThread(new Runnable() {
            public void run() {
                webView.callHandler("screenBrightnessListener",num+"", null);
            }
        });
    }

    /**
     * num+"" uses Java's own double text, so 0.5 is sent as "0.5" instead of the two-decimal form
     * screenCallback gets from its callers.
     */
    public void getScreenBrightnessCallback(final double num) {
        CAPManager.runOnUiThread(new Runnable() {
            public void run() {
                webView.callHandler("screenBrightnessListener",num+"", null);
            }
        });
    }

    public void volumeCallback(final String num) {
        CAPManager.runOnUiThread(new Runnable() {
            public void run() {
                webView.callHandler("volumeListener",num, null);
            }
        });
    }

    /**
     * 图片多选
     *
     * @param paths
     */
    public static void dealImages(final StringBuffer paths) {
        CAPManager.runOnUiThread(new Runnable() {
            public void run() {
                webView.callHandler("imagePickerListener",paths.toString(), null);
            }
        });
    }

    /**
     * 操作系统调用相机完成后
     *
     * @param path
     */
    public static void dealImageforOsCamera(final StringBuffer path) {
        // cameraPath is cleared right away, before the path is posted, and even when no view is
        // stored.
        cameraPath = null;
        if (webView != null) {
            CAPManager.runOnUiThread(new Runnable() {
                public void run() {
                    webView.callHandler("cameraListener",path.toString(), null);
                }
            });
        }
    }

    /**
     * 身份证传文件路径和base64
     *
     * @param path
     */
    public static void dealImage(final StringBuffer path, final String from) {
        // from selects the listener: "idcard" and "bankcard" send the path, "bankcancle" sends an
        // empty string, and any other value sends nothing.
        CAPManager.runOnUiThread(new Runnable() {
            public void run() {
                if (webView != null) {
                    if ("idcard".equals(from)) {
                        webView.callHandler("idCardCameraTakeListener",path.toString(), null);
                    } else if ("bankcard".equals(from)) {
                        webView.callHandler("bankCardCameraTakeListener",path.toString(), null);
                    } else if ("bankcancle".equals(from)) {
                        webView.callHandler("bankCardCameraCancelListener","", null);
                    }
                }
            }
        });
    }

    /**
     * Encodes the bitmap as JPEG at the given quality (0 to 100), then as Base64 with
     * commons-codec; on any Throwable the result is "".
     */
    public static String getBase64String(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);// 读取图片到ByteArrayOutputStream
        byte[] bytes = out.toByteArray();
        try {
            String base64 = new String(Base64.encodeBase64(bytes));
            out.close();
            return base64;
        } catch (Throwable t) {
            t.printStackTrace();
            return "";
        }
    }

    /**
     * Decodes twice: first bounds only to read the size, then with a sample size chosen against
     * the screen's pixel width and height.
     */
    public static Bitmap getSmallBitmap(String filePath) {
        int reqWidth = CAPManager.getContext().getResources().getDisplayMetrics().widthPixels;
        int reqHeight = CAPManager.getContext().getResources().getDisplayMetrics().heightPixels;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }


    /**
     * Chooses the smaller of the two rounded ratios so that neither side drops well below the
     * requested size; a 4000x3000 image against 1080x1920 gives widthRatio round(3.70)=4 and
     * heightRatio round(1.56)=2, so 2 is used. BitmapFactory rounds the value down to a power of
     * two.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // When neither side exceeds the request the result stays 1, which means a full-size
        // decode.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Starts with a lossless PNG; while the bytes exceed fileSize it recompresses as JPEG at 100,
     * 90 and so on, and it stops at options 10 before compressing, so the lowest quality tried is
     * 20 and the result may still be larger than fileSize.
     */
    public static byte[] bitmap2Bytes(Bitmap bm, int fileSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        int options = 100;
        while (baos.toByteArray().length > fileSize) {
            if (options == 10) {
                break;
            }
            baos.reset();
            bm.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;

        }
        return baos.toByteArray();
    }

    /**
     * Crops the top-left square whose side is the shorter edge, draws it into an RGB_565 bitmap
     * and encodes it as JPEG at imgSize; an 800x600 source gives a 600x600 square from (0,0).
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final int imgSize,
                                        final boolean needRecycle) {
        int i;
        int j;
        if (bmp.getHeight() > bmp.getWidth()) {
            i = bmp.getWidth();
            j = bmp.getWidth();
        } else {
            i = bmp.getHeight();
            j = bmp.getHeight();
        }
        Bitmap localBitmap = Bitmap.createBitmap(i, j, Bitmap.Config.RGB_565);
        Canvas localCanvas = new Canvas(localBitmap);
        while (true) {
            localCanvas.drawBitmap(bmp, new Rect(0, 0, i, j), new Rect(0, 0, i,
                    j), null);
            // The source is recycled only after it has been drawn into localBitmap, so the caller
            // must not use bmp again when needRecycle is true.
            if (needRecycle)
                bmp.recycle();
            ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
            localBitmap.compress(Bitmap.CompressFormat.JPEG, imgSize,
                    localByteArrayOutputStream);
            localBitmap.recycle();
            byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
            try {
                localByteArrayOutputStream.close();
                // ByteArrayOutputStream.close has no effect, so the bytes are returned on the
                // first pass.
                return arrayOfByte;
            } catch (Exception e) {
            }
            i = bmp.getHeight();
            j = bmp.getHeight();
        }
    }

}
