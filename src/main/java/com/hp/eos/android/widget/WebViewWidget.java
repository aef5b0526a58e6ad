package com.hp.eos.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.hp.eos.android.R;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.DelegateFactory;
import com.hp.eos.android.model.WebViewModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.NetworkService;
import com.lanrerio.utils.CLog;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.MimeTypeUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaFunction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页显示及浏览组件
 *
 */
public class WebViewWidget extends AbstractUIWidget<WebViewModel> implements WebViewWidgetDelegate {
    /**
     * Name of the file under the temp root that every snapshot overwrites, so the path of an
     * earlier LuaImage ends up holding the newest image.
     */
    public static final String SNAP = "snap";
    /**
     * Static and reassigned in every onCreateView, so it refers to the client of the most recently
     * created widget.
     */
    public static VideoWebChromeClient videoWebChromeclient;
    public WebView webView;
    /**
     * Static, so it is shared by every widget: it holds the full-screen view now attached to the
     * root view. While it is non-null, new show requests are refused. onHideCustomView and
     * onDestroy clear it.
     */
    public static View xCustomView;
    private FrameLayout mainView;
    private ProgressBar bar;
    private AlertDialog alert;
    private WebSettings webSettings;
    /**
     * Zero-length array used only as a monitor; it guards genImage, which is true while a snapshot
     * requested from another thread is still pending on the UI thread.
     */
    private Object[] imageLock = new Object[0];
    private boolean genImage = false;

    private NetworkService networkService;
    private String initSrc;
    /**
     * Keyed by URL scheme as parsed in shouldOverrideUrlLoading; the widget owns each LuaFunction
     * and unrefs it when it is replaced or in onDestroy.
     */
    private HashMap<String, LuaFunction> schemeHandlerMap = new HashMap<String, LuaFunction>();
    /**
     *设置全屏的接口
     */
    private WebChromeClient.CustomViewCallback xCustomViewCallback;
    /**
     * Text zoom the WebView had before ignoreSystemFontSize forced 100, restored by
     * _LUA_setIgnoreSystemFontSize(false); it stays 0 until onCreateView runs.
     */
    private int oldTextZoom = 0;

    public WebViewWidget(WebViewModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    /**
     * Needs an Activity context. It builds the WebView and progress bar, applies the model's
     * settings and installs both clients and the picture listener; every other method assumes this
     * has run.
     */
    @Override
    protected void onCreateView(Context context) {
        //获取WebView的父级
        Activity activity = (Activity) context;
        Context c = context;
        // Uses the grandparent activity if there is one, else the parent, else the given activity,
        // so the views are created with the outermost host's context.
        if (activity.getParent() != null) {
            c = activity.getParent();
            if (activity.getParent().getParent() != null) {
                c = activity.getParent().getParent();
            }
        }
        webView = new WebView(c);
        mainView = new FrameLayout(c);

        //进度条
        bar = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        mainView.addView(webView);

        // shouldOverrideUrlLoading uses this service to decode every URL, so it must be set before
        // any navigation can happen.
        networkService = pageSandbox.getGlobalSandbox().networkService;

        //设置位置
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                5);

        // Added after the WebView so the FrameLayout draws it on top: full width, 5 pixels high,
        // at the top. Max 100 matches the 0–100 range passed to onProgressChanged.
        mainView.addView(bar, layoutParams);
        bar.setMax(100);
        //设置浏览器的核心属性
        webSettings = webView.getSettings();

        //设置User-Agent
        SystemConfig config = this.getPageSandbox().getGlobalSandbox().getConfig();
        // Appends the configured agent after a space, keeping the stock user agent in front;
        // skipped when there is no config or the value is empty.
        if (config != null && !TextUtils.isEmpty(config.getHttpUserAgent())) {
            String oldUA = webSettings.getUserAgentString();
            webSettings.setUserAgentString(oldUA + " " + config.getHttpUserAgent());
        }
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (model.isEnablePlugin()) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }
        // Only the zoomable branch turns on the wide viewport; the other branch leaves that
        // setting untouched.
        if (model.isZoomable()) {
            webSettings.setSupportZoom(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setBuiltInZoomControls(true);
        } else {
            webSettings.setSupportZoom(false);
            webSettings.setBuiltInZoomControls(false);
        }
        if (model.isDisableFormData()) {
            webSettings.setSaveFormData(false);
            webView.clearFormData();
        }

        //是否忽略系统字体大小设置
        oldTextZoom = webSettings.getTextZoom();
        if (model.isIgnoreSystemFontSize()) {
            webSettings.setTextZoom(100);
        }
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        webView.setFocusable(true);
        webView.requestFocus();
        // setAllowFileAccessFromFileURLs exists only from API 16. Any exception is logged so view
        // creation can go on.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webView.getSettings().setAllowFileAccessFromFileURLs(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //设置Web自动处理响应系列
        webView.setWebViewClient(new TheWebViewClient(c));
        //添加WebChromeClient
        videoWebChromeclient = new VideoWebChromeClient();
        webView.setWebChromeClient(videoWebChromeclient);
        //页面绘制后延时调用onPageFinished回调
        webView.setPictureListener(new WebView.PictureListener() {
            @Override
            public void onNewPicture(WebView view, Picture picture) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!pageFinishedNotified && onPageFinished != null && onPageFinished instanceof LuaFunction) {
                            pageFinishedNotified = true;
                            ((LuaFunction) onPageFinished).executeWithoutReturnValue();
                        }
                    }
                }, 1000);
            }
        });

        webView.requestFocus();
    }

    /**
     * Applies the background again only when opaque differs from stableModel, then syncs
     * stableModel so later reloads skip it.
     */
    @Override
    protected void onReload() {
        super.onReload();
        if (stableModel.opaque != model.opaque) {
            stableModel.opaque = model.opaque;
            applyOpaque();
        }
    }

    /**
     * Goes through reload so onReload sees the changed flag and calls applyOpaque.
     */
    public void _LUA_setOpaque(boolean opaque) {
        model.setOpaque(opaque);
        reload();
    }

    /**
     * 是否忽略系统字体大小设置
     */
    public void _LUA_setIgnoreSystemFontSize(boolean isIgnore) {
        // Does nothing before onCreateView because webSettings is still null. The model is not
        // updated, so only the live settings change.
        if (this.webSettings != null) {
            if (isIgnore) {
                webSettings.setTextZoom(100);
            } else {
                webSettings.setTextZoom(oldTextZoom);
            }
        }
    }

    /**
     * An opaque view defaults to white, or uses the model color when set. A NaN backgroundAlpha
     * means no alpha was given, so the overload without alpha is used. A view that is not opaque
     * gets a transparent background, so what lies behind the widget shows through.
     */
    public void applyOpaque() {
        if (model.isOpaque()) {
            int nBackgroundColor = Color.parseColor("#FFFFFF");
            if (model.backgroundColor != null) {
                if (!Float.isNaN(model.backgroundAlpha))
                    nBackgroundColor = ColorUtils.getColorFromObject(model.backgroundColor, model.backgroundAlpha, getDefaultBackgroundColor());
                else
                    nBackgroundColor = ColorUtils.getColorFromObject(model.backgroundColor, getDefaultBackgroundColor());
            }
            webView.setBackgroundColor(nBackgroundColor);
        } else {
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public View innerView() {
        return mainView;
    }

    /**
     * Updates both the model and the bar at once, so bar must already exist.
     */
    public void _LUA_Busyhidden(boolean isHidden) {
        model.setBusyhidden(isHidden);
        if (isHidden) {
            bar.setVisibility(View.GONE);
        } else {
            bar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * src is loaded first and recorded as initSrc. If srcPackage is also set, its index.html is
     * loaded right after and replaces the first load; for example, package "demo" gives
     * <dataPath>/demo/index.html.
     */
    @Override
    public void onCreated() {
        super.onCreated();
        if (model.getSrc() != null) {
            loadURL(model.getSrc());
            initSrc = model.getSrc();
        }
        if (model.getSrcPackage() != null) {
            loadURL(pageSandbox.getDataPath() + "/" + model.getSrcPackage() + "/index.html");
        }
    }


    /**
     * A handler already stored for the scheme is unref'd before the new one replaces it, so each
     * scheme holds exactly one live reference.
     */
    @Override
    public void setSchemeHandler(String scheme, LuaFunction func) {
        if (schemeHandlerMap.get(scheme) != null) {
            OSUtils.unref(schemeHandlerMap.get(scheme));
        }
        schemeHandlerMap.put(scheme, func);
    }

    /**
     * Wraps the script in try/catch inside a javascript: URL, so errors thrown in the page are
     * swallowed and no value comes back. After onDestroy has cleared webView this does nothing.
     */
    @Override
    public void execute(String js) {
        Log.d(TAG, "js:----------------------------" + js);
        if (webView != null) {
            webView.loadUrl("javascript:try{" + js + ";}catch(err){;}");
        }
    }

    /**
     * Calls the page's global onBackend function when the widget goes to the background; if the
     * page has none, the error is swallowed.
     */
    @Override
    public void onBackend() {
        super.onBackend();
        this.execute("try{onBackend();}catch(e){;}");
    }

    /**
     * 处理 lua:/// 开头的JSON：{"head":"lua头" ,"func":"lua方法","arg": "参数","sent": "执行完毕后执行的js的方法"}
     *
     * @param script
     */
    public void processLua(String script) {
        Log.i("i", "进来了----------------2" + script);
        // A null script is ignored, and so is text that is not valid JSON after the prefix is
        // stripped.
        if (script == null)
            return;
        if (script.startsWith("lua:///?"))
            script = script.replace("lua:///?", "");
        script = script.replace("lua:///", "");
        JSONObject luaInfos = null;
        try {
            luaInfos = new JSONObject(script);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        StringBuilder luaExe = new StringBuilder();
        String luaHead = (String) luaInfos.opt("head");
        // head is added as its own line before the call, so it can hold statements that must run
        // first.
        if (luaHead != null)
            luaExe.append(luaHead.toString()).append("\n");
        String luaFunc = (String) luaInfos.opt("func");
        // Without func nothing runs, and the sent callback is skipped as well.
        if (luaFunc == null) {
            CLog.d("webview", "进来了----------------4" + script);
            return;
        }
        luaExe.append(luaFunc);
        CLog.d("webview", "------------------" + luaExe.toString());
        Object luaArg = luaInfos.opt("arg");
        // An empty string arg runs func() through OSUtils.execute. A non-empty string is stored as
        // the Lua global webview_process_arg and passed as func(webview_process_arg). Any other or
        // missing arg runs func() through runLuaBufferDirect.
        if (luaArg instanceof String) {
            String arg = (String) luaArg;
            if (arg.length() == 0) {
                luaExe.append("()");
                Log.d(TAG, "exe lua no arg:" + luaExe.toString());
                OSUtils.execute(luaExe.toString(), pageSandbox);
            } else {
                String headRun = arg;
                //就地转换unicode编码
                while (true) {
                    int index = headRun.indexOf("\\u");
                    if (index == -1)
                        break;
                    String unicodeStr = headRun.substring(index, index + 6);
                    headRun = headRun.replace(unicodeStr, decodeUnicode(unicodeStr));
                }
                arg = headRun;
                pageSandbox.pushGlobalObject("webview_process_arg", arg);
                luaExe.append("(webview_process_arg)");
                Log.d(TAG, "exe lua with arg:" + luaExe.toString() + "============>:" + arg);
                pageSandbox.runLuaBufferDirect(luaExe.toString(), null);
            }
        } else {
            //其他类型参数
            Log.d(TAG, "Unknown Type: " + luaArg);
            luaExe.append("()");
            Log.d(TAG, luaExe.toString());
            pageSandbox.runLuaBufferDirect(luaExe.toString(), null);
        }
        // optString gives "" when sent is missing, so the callback runs only when it is named. It
        // is posted to the UI thread because execute touches the WebView; for example, sent "done"
        // runs done() in the page.
        final String sent = luaInfos.optString("sent");
        /**
         * 运行完后调用JS方法
         */
        if (StringUtils.isNotEmpty(sent)) {
            CAPManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    execute(sent + "()");
                }
            });
        }
    }

    /**
     * URL可以是本地文件、http/https网址
     * " ${SECURE_CODE} " 参数将替换成安全码值
     * 可以使用**app**://xxx/xxx协议
     * 若是相对地址则相对于当前URL地址
     *
     * @param url
     */
    @Override
    public void loadURL(String url) {
        // With an empty URL or a destroyed WebView, nothing is loaded and the bar is hidden unless
        // busy display is already off.
        if (StringUtils.isEmpty(url) || webView == null) {
            if (!model.isBusyhidden()) {
                this.bar.setVisibility(View.GONE);
            }
            return;
        }
        // Remembers the first URL ever loaded; later loads never overwrite it here.
        if (this.initSrc == null) {
            this.initSrc = url;
        }
        // The page shown now is the base for relative links. A null result from parseUrl means the
        // target could not be resolved, so nothing loads.
        String parsedUrl = parseUrl(webView.getUrl(), url);

        if (parsedUrl != null) {
            webView.loadUrl(parsedUrl);
        }
    }

    /**
     * Parse url.
     *
     * @param baseUrl   current URL, used to resolve relative links.
     * @param targetUrl URL link, it includes several forms.
     */
    private String parseUrl(String baseUrl, String targetUrl) {
        // Fills ${SECURE_CODE} and ${USER_SN} with the global sandbox values, trimmed; a null
        // value becomes an empty string.
        String secureCode = StringUtils.trimToEmpty(this.getPageSandbox().getGlobalSandbox().getSecureCode());
        String userSn = StringUtils.trimToEmpty(this.getPageSandbox().getGlobalSandbox().getUserSN());
        targetUrl = targetUrl.replace("${SECURE_CODE}", secureCode);
        targetUrl = targetUrl.replace("${USER_SN}", userSn);

        // Anything URLUtil accepts as a URL is returned unchanged. Only other strings go on to
        // file resolution.
        if (URLUtil.isValidUrl(targetUrl)) {
            return targetUrl;
        }
        String decodedUrl = Uri.decode(targetUrl);
        // The query is split at the first '?' (from index 1 on) so only the path is looked up as a
        // file; it is added back at the end.
        int split = decodedUrl.indexOf('?');
        String fileRef = decodedUrl;
        if (split > 0) {
            fileRef = decodedUrl.substring(0, split);
        }
        boolean isOnline = false;
        File resFile = pageSandbox.resolveFile(fileRef);
        if (resFile == null || !resFile.exists()) {
            if (fileRef.startsWith("app://")) {
                isOnline = true;
            } else {
                resFile = pageSandbox.getDataFile(fileRef);
                if (resFile == null || !resFile.exists()) {
                    resFile = new File(fileRef);
                    isOnline = !resFile.exists();
                }
            }
        }
        if (isOnline && StringUtils.isNotEmpty(baseUrl)) {
            try {
                URL base = new URL(baseUrl);
                return new URL(base, targetUrl).toString();
            } catch (MalformedURLException e) {
                CAPManager.alert("page not found", targetUrl, "ok");
                return null;
            }
        }
        Uri uri = null;
        Context context = pageSandbox.getGlobalSandbox().getContext();
        try {
            // Local targets become file URIs. If fromFile throws on API 24 or later, a
            // FileProvider URI is built instead, with the authority made of the package name plus
            // the configured fileprovider name.
            uri = Uri.fromFile(resFile);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context,
                        context.getPackageName() + "." + pageSandbox.getGlobalSandbox().getConfig().getFileprovider(),
                        resFile);
            }
        }
        if (split > 0) {
            return uri.toString() + decodedUrl.substring(split);
        }
        return uri.toString();
    }

    /**
     * Intentionally empty; all cleanup happens in onDestroy.
     */
    @Override
    public void release() {
        // do nothing.
    }

    /**
     * Releases the scheme handlers, clears the shared full-screen view, then blanks the page.
     * webView is cleared later on the UI thread, after which execute, loadURL and snapshots do
     * nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for (LuaFunction schemeHandler : schemeHandlerMap.values()) {
            schemeHandler.unref();
        }
        xCustomView = null;
        webView.loadUrl("about:blank");
        webView.freeMemory();
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainView.setVisibility(View.GONE);
                webView.clearHistory();
                webView = null;
            }
        });


    }

    private String decodeUnicode(final String dataStr) {
        int start = 0;
        int end = 0;
        final StringBuilder buffer = new StringBuilder();
        while (start > -1) {
            end = dataStr.indexOf("\\\\u", start + 2);
            String charStr = "";
            if (end == -1) {
                charStr = dataStr.substring(start + 2, dataStr.length());
            } else {
                charStr = dataStr.substring(start + 2, end);
            }
            // Non-hex digits throw NumberFormatException here, which processLua does not catch.
            char letter = (char) Integer.parseInt(charStr, 16); // 16进制parse整形字符串。
            buffer.append(new Character(letter).toString());
            start = end;
        }
        return buffer.toString();
    }

    @Override
    public void onFront() {
        // Gives the WebView focus again when the page comes to the front, unless it has been
        // destroyed.
        super.onFront();
        if (webView != null)
            webView.requestFocus();
    }

    @Override
    public void showMessage(final Map<String, Object> data) {
        // title and message can be any objects and are shown through toString; a missing one is
        // passed as null.
        String title = (data.get("title") != null) ? data.get("title").toString() : null;
        String message = (data.get("message") != null) ? data.get("message").toString() : null;
        float expireTime = 1000f;
        // expireTime is in milliseconds and defaults to 1000. A zero or unparseable value (toFloat
        // gives 0) keeps the default; "2500" keeps the dialog up 2500 ms, and any fraction is cut
        // off by the int cast.
        if (data.get("expireTime") != null && NumberUtils.toFloat(data.get("expireTime").toString()) != 0f) {
            expireTime = NumberUtils.toFloat(data.get("expireTime").toString());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.webView.getContext());
        final AlertDialog alertView = builder.create();
        alertView.setTitle(title);
        alertView.setMessage(message);


        // The dialog cannot be cancelled by the user, so the delayed dismiss is the only way it
        // closes.
        alertView.setCancelable(false);
        alertView.show();
        this.webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertView.dismiss();
            }
        }, (int) expireTime);


    }


    /**
     * May hold any value, but only a LuaFunction is ever called, from the picture listener in
     * onCreateView.
     */
    private Object onPageFinished;
    private boolean pageFinishedNotified = false;

    public void _LUA_setOnPageFinished(Object func) {
        onPageFinished = func;
    }

    @Override
    public void loadHTML(Object html, String path) {
        try {
            if (html instanceof String) {
                String fileFolder = "";
                if (TextUtils.isEmpty(path)) {
                    fileFolder = "file://" + pageSandbox.getFolder(path).getAbsolutePath() + "/";
                } else {
                    if (path.startsWith("/")) {
                        fileFolder = "file://" + path + "/";
                    } else {
                        fileFolder = "file://" + pageSandbox.getFolder(path).getAbsolutePath() + "/";
                    }
                }
                webView.loadDataWithBaseURL(fileFolder, (String) html, "text/html", "utf-8", null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Keys are applied in this order: src, disableFormData, enablePlugin, zoomable, showBusy,
     * srcPackage. src and srcPackage both start loads, so srcPackage wins when both are given. src
     * and srcPackage must be Strings, and showBusy is applied only once the WebView exists.
     */
    @Override
    public void setData(Object data) {
        if (data instanceof Map) {
            Map<String, Object> dataMap = (Map<String, Object>) data;
            String dataStr = (String) dataMap.get("src");
            if (dataStr != null) {
                setSrc(dataStr);
            }
            Object dataObj = dataMap.get("disableFormData");
            if (dataObj != null) {
                setDisableFormData(dataObj);
            }
            dataObj = dataMap.get("enablePlugin");
            if (dataObj != null) {
                setEnablePlugin(dataObj);
            }
            dataObj = dataMap.get("zoomable");
            if (dataObj != null) {
                setZoomable(dataObj);
            }
            dataObj = dataMap.get("showBusy");
            if (dataObj != null && webView != null) {
                setShowBusy(dataObj);
            }
            dataStr = (String) dataMap.get("srcPackage");
            if (dataStr != null) {
                setSrcPackage(dataStr);
            }
        }
    }

    /**
     * Handles navigation, the progress bar and error pages for this widget, and starts external
     * activities with the context passed in from onCreateView.
     */
    private final class TheWebViewClient extends WebViewClient {
        private Context context;

        public TheWebViewClient(Context context) {
            this.context = context;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            try {
                // After onDestroy the WebView is gone, so the bar is hidden.
                if (webView == null) {
                    bar.setVisibility(View.GONE);
                }
                Log.d(TAG, "shouldOverrideUrlLoading url:---------" + url);

                //对URL进行解码
                String formattedUrl = networkService.urldecode(url);
                String scheme = null;
                //跳转到url不是标准的uri，进行异常追踪并继续执行后续操作
                try {
                    // The scheme comes from java.net.URI. If the decoded URL does not parse, the
                    // text before the first "://" is used instead.
                    URI schemeURI = new URI(formattedUrl);
                    scheme = schemeURI.getScheme();
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        scheme = formattedUrl.split("://")[0];
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (schemeHandlerMap.containsKey(scheme)) {
                    Log.d(TAG, "execute url:" + scheme + "---------" + url);
                    // The handler gets a delegate for this widget and the original, undecoded URL.
                    schemeHandlerMap.get(scheme).executeWithoutReturnValue(DelegateFactory.create(WebViewWidget.this), url);
                    return true;
                } else if (formattedUrl.startsWith("about:")) {
                    return true;
                } else if (formattedUrl.startsWith("lua:///")) {
                    //lua与js通过url交互，格式见processLua
                    processLua(formattedUrl);
                    return true;
                } else if (formattedUrl.startsWith("external:")) {
                    // The rest after external: is resolved like loadURL and opened with
                    // ACTION_VIEW, with a MIME type when one is known. If no app opens it, it
                    // loads in the WebView. An invalid result is dropped, but the URL still counts
                    // as handled.
                    String urlAddress = parseUrl(view.getUrl(), formattedUrl.substring("external:".length()));
                    if (urlAddress != null && URLUtil.isValidUrl(urlAddress)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String type = MimeTypeUtils.getMimeType(urlAddress);
                        if (type != null) {
                            intent.setDataAndType(Uri.parse(urlAddress), type);
                        } else {
                            intent.setData(Uri.parse(urlAddress));
                        }
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("Unable to open the url by using external program: " + urlAddress, e);
                            view.loadUrl(urlAddress);
                        }
                    }
                    return true;
                } else if (formattedUrl.endsWith(".pdf")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(formattedUrl));
                    context.startActivity(intent);
                    return true;
                } else if (formattedUrl.startsWith("file://") || formattedUrl.startsWith("content") || formattedUrl.startsWith("http")) {
                    return false;
                }
                // Every other scheme, such as tel: or mailto:, goes to the system as ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(formattedUrl));
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                // Any failure, including a missing app for the intent, is logged, and false lets
                // the WebView try the URL.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Reset so the picture listener can fire onPageFinished once for this new page.
            pageFinishedNotified = false;
            if (!model.isBusyhidden() && webView != null) {
                bar.setVisibility(View.VISIBLE);
            }
            if (webView == null && !model.isBusyhidden()) {
                bar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The Lua onPageFinished callback is not called here; the picture listener calls it
            // about a second after drawing.
            if (!model.isBusyhidden()) {
                bar.setVisibility(View.GONE);
            }
        }

        public String getString(int id) {
            return context.getResources().getString(id);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String message = getString(R.string.webview_ssl_tips);

            // Picks a message for untrusted, expired, mismatched or not-yet-valid certificates.
            // Other codes keep the generic tip, and the closing text is always appended.
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = getString(R.string.webview_ssl_tips_1);
                    break;
                case SslError.SSL_EXPIRED:
                    message = getString(R.string.webview_ssl_tips_2);
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = getString(R.string.webview_ssl_tips_3);
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = getString(R.string.webview_ssl_tips_4);
                    break;
            }
            message += getString(R.string.webview_ssl_tips_5);

            builder.setTitle(getString(R.string.webview_ssl_tips_title));
            builder.setMessage(message);
            // The user's choice decides the load: the positive button calls proceed and the
            // negative button calls cancel.
            builder.setPositiveButton(getString(R.string.webview_ssl_tips_sure), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
            builder.setNegativeButton(getString(R.string.webview_ssl_tips_cancle), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            AlertDialog alert = builder.create();
            try {
                alert.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /*
        * 加载出错时显示提示页面
        */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Shows the sandbox's error/no-connection.html, if it exists, in place of the failed
            // page.
            if (!model.isBusyhidden()) {
                bar.setVisibility(View.GONE);
            }
            File noConFile = pageSandbox.resolveFile("error/no-connection.html");
            String errorPath = noConFile.getAbsolutePath();
            if (errorPath != null && new File(errorPath).exists()) {
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(errorPath));
                    StringBuffer sb = new StringBuffer();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Every ${currentUrl} becomes the failing URL in single quotes, e.g.
                        // '…/p'. The regex also matches repeated $ or braces, and lines are joined
                        // with no newlines.
                        line = line.replaceAll("[$]+[{]+currentUrl[}]+", "'" + failingUrl + "'");
                        sb.append(line);
                    }
                    // Loaded with base folder "error" so the page's relative assets resolve. If
                    // reading fails, the file is loaded directly by path.
                    loadHTML(sb.toString(), "error");
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    loadURL(errorPath);
                }
            }
        }
    }


    private void setCoverMessage(String message) {
        alert.setMessage(message);
        alert.show();
    }

    private void hideCoverMessage() {
        alert.dismiss();
    }

    /**
     * Get source URL
     *
     */
    public String getSrc() {
        return model.getSrc();
    }

    public String getSrcPackage(){return model.getSrcPackage();}

    /**
     * Stores the package name and loads <dataPath>/<package>/index.html.
     */
    public void setSrcPackage(String data){
        model.setSrcPackage(data);
        loadURL(pageSandbox.getDataPath()+ "/" + model.getSrcPackage() + "/index.html");

    }

    /**
     * 设置 URL 并加载
     * @param url
     */
    public void setSrc(String url) {
        // Stores the URL, then loads it through loadURL so placeholders and relative resolution
        // apply.
        model.setSrc(url);

        this.loadURL(model.getSrc());
    }

    /**
     * 是否禁用表单自动保存
     *
     */
    public boolean getDisableFormData() {
        return model.isDisableFormData();
    }

    /**
     * 设置是否禁用表单自动保存
     *
     * @param disableFormData
     */
    public void setDisableFormData(Object disableFormData) {
        // A Boolean is used as is; anything else goes through BooleanUtils.toBoolean on its text
        // ("true", "yes", "on" give true). Only true changes the WebView: false is recorded in the
        // model but does not turn form saving back on.
        if (disableFormData != null) {
            boolean val = true;
            if (disableFormData instanceof Boolean) {
                val = (Boolean) disableFormData;
            } else
                val = BooleanUtils.toBoolean(disableFormData.toString());
            model.setDisableFormData(val);
            if (model.isDisableFormData()) {
                webSettings.setSaveFormData(false);
                webView.clearFormData();
            }
        }
    }

    /**
     * 激活插件
     *
     */
    public boolean getEnablePlugin() {
        return model.isEnablePlugin();
    }

    /**
     * 设置是否激活插件
     *
     * @param enablePlugin
     */
    public void setEnablePlugin(Object enablePlugin) {
        // Same conversion as setDisableFormData; this only ever turns plugins on.
        if (enablePlugin != null) {
            boolean val = true;
            if (enablePlugin instanceof Boolean) {
                val = (Boolean) enablePlugin;
            } else
                val = BooleanUtils.toBoolean(enablePlugin.toString());
            model.setEnablePlugin(val);
            if (model.isEnablePlugin()) {
                webSettings.setPluginState(WebSettings.PluginState.ON);
            }
        }
    }

    /**
     * 是否可缩放
     *
     */
    public boolean getZoomable() {
        return model.isZoomable();
    }

    /**
     * 设置是否可缩放
     *
     * @param zoomable
     */
    public void setZoomable(Object zoomable) {
        // Same conversion; this only turns zoom on, and unlike onCreateView it does not touch the
        // wide viewport.
        if (zoomable != null) {
            boolean val = true;
            if (zoomable instanceof Boolean) {
                val = (Boolean) zoomable;
            } else
                val = BooleanUtils.toBoolean(zoomable.toString());
            model.setZoomable(val);
            if (model.isZoomable()) {
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
            }
        }
    }

    /**
     * Web显示状态
     *
     */
    public boolean getShowBusy() {
        return !model.isBusyhidden();
    }

    /**
     * Stores the inverse as busyhidden; the bar changes only at the next page start or finish.
     */
    public void setShowBusy(Object showBusy) {
        if (showBusy != null) {
            boolean val = true;
            if (showBusy instanceof Boolean) {
                val = (Boolean) showBusy;
            } else
                val = BooleanUtils.toBoolean(showBusy.toString());
            model.setBusyhidden(!val);
        }
    }

    /**
     * 使用截图的方式快照内容，可用于截图效果，或者内容过长的分享
     *
     */
    @Override
    public LuaImage getContentSnapshot() {
        // Returns null once the WebView has been destroyed.
        if (webView == null) {
            return null;
        }
        // On the UI thread the snapshot is made directly. Other threads post the work there and
        // wait for it.
        if (CAPManager.isMainThread()) {
            return getContentSnapshotInner();
        } else {
            final LuaImage[] imageWrapper = new LuaImage[1];
            // genImage is set and the job posted while holding the lock. The UI runnable can clear
            // the flag only once wait has released the lock, and the 1000 ms timed wait re-checks
            // the flag. An interrupt does not end the loop.
            synchronized (imageLock) {
                genImage = true;
                CAPManager.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        imageWrapper[0] = getContentSnapshotInner();
                        synchronized (imageLock) {
                            genImage = false;
                            imageLock.notifyAll();
                        }
                    }
                });
                while (genImage) {
                    try {
                        imageLock.wait(1000);
                    } catch (InterruptedException e) {
                        imageLock.notifyAll();
                    }
                }
            }
            return imageWrapper[0];
        }
    }

    private LuaImage getContentSnapshotInner() {
        try {
            // Captures the whole content, not just the visible area. Zero size falls back to
            // drawing the activity's decor view, which is the entire window.
            Picture picture = webView.capturePicture();
            Bitmap bm = null;
            if (picture.getWidth() > 0 && picture.getHeight() > 0) {
                bm = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(),
                        Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bm);
                canvas.drawPicture(picture);
                picture.draw(canvas);
            } else {
                View view = ((Activity) getPageSandbox()
                        .getGlobalSandbox().getContext()).getWindow().getDecorView();
                bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bm);
                view.draw(canvas);
            }
            File target = new File(getPageSandbox().getGlobalSandbox().getTempRoot(), SNAP);
            try {
                if (target.exists()) {
                    target.delete();
                }
                FileOutputStream foutput = new FileOutputStream(target);
                // PNG is lossless, so Android ignores the quality value of 80; RGB_565 leaves out
                // any alpha.
                bm.compress(Bitmap.CompressFormat.PNG, 80, foutput);
                return LuaImage.create(target.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


    @Override
    public void onRemove() {
        super.onRemove();
    }

    /**
     * Empty, so the widget's background is set only by applyOpaque on the WebView.
     */
    @Override
    protected void applyBackground(View view) {

    }


    /**
     * Shows full-screen video by attaching the custom view to the WebView's root view, and sends
     * loading progress to the bar.
     */
    public class VideoWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            ((Activity) webView.getContext())
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mainView.setVisibility(View.GONE);
            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            ((ViewGroup) webView.getRootView()).addView(view);
            xCustomView = view;
            xCustomViewCallback = callback;
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation,
                                     CustomViewCallback callback) {
            ((Activity) webView.getContext())
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mainView.setVisibility(View.GONE);
            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            ((ViewGroup) webView.getRootView()).addView(view);
            xCustomView = view;
            xCustomViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            // Does nothing unless a custom view is showing. Otherwise it sets portrait, not the
            // previous orientation, removes the view and shows mainView again.
            if (xCustomView == null || xCustomViewCallback == null) {
                return;
            }
            //恢复竖屏
            ((Activity) webView.getContext())
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            xCustomViewCallback.onCustomViewHidden();
            ((ViewGroup) webView.getRootView()).removeView(xCustomView);
            xCustomView = null;
            mainView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100, matching the bar's max set in onCreateView.
            bar.setProgress(newProgress);
        }
    }
}
