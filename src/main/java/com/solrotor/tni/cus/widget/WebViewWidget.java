package com.solrotor.tni.cus.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.DelegateFactory;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.NetworkService;
import com.lanrerio.utils.CLog;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.MimeTypeUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.LuaFunction;
import com.solrotor.tni.R;
import com.hp.eos.android.model.WebViewModel;
import com.jsbridge.WVJBWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each setter below stores its value in the model and, where it matters, applies it to the live
 * WebSettings, so those setters must run after onCreateView has built the view.
 */
public class WebViewWidget
        extends AbstractUIWidget<WebViewModel>
        implements WebViewWidgetDelegate {
    /**
     * Null until onCreateView runs; several methods below check for that and do nothing before
     * then.
     */
    public WVJBWebView webView;
    /**
     * URL of the first load: loadURL records it when still null, and onCreated overwrites it with
     * the model's src.
     */
    private String initSrc;
    /**
     * Cached settings of webView; null before onCreateView, which is why
     * _LUA_setIgnoreSystemFontSize checks it.
     */
    private WebSettings webSettings;
    /**
     * Horizontal bar 5 px high, drawn over the top edge of the web view, with a range of 0 to 100
     * fed by onProgressChanged.
     */
    private ProgressBar bar;
    private AlertDialog alert;
    private FrameLayout mainView;
    /**
     * Accepts any object from Lua, but the picture listener invokes it only when it is a
     * LuaFunction.
     */
    private Object onPageFinished;
    /**
     * Cleared by onPageStarted and set when the callback fires, so onPageFinished runs at most
     * once per page load.
     */
    private boolean pageFinishedNotified = false;
    /**
     * Taken from the global sandbox in onCreateView and used to URL-decode every navigation
     * request.
     */
    private NetworkService networkService;

    /**
     * Same text as the temp file name that getContentSnapshotInner writes, though that method uses
     * the literal.
     */
    public static final String SNAP = "snap";

    public WebViewWidget(WebViewModel model, PageSandbox sandbox) {
        super(model, sandbox);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreateView(Context context) {
        // The context must be an Activity, otherwise this cast throws before any view is built.
        Activity activity = (Activity) context;

        // We use activity group instead for embedded scenes
        if (activity.getParent() != null) {
            context = activity.getParent();
            // Double
            if (activity.getParent().getParent() != null)
                context = activity.getParent().getParent();
        }

        // Views are built on the outermost activity found, at most two parents up, and the same
        // context is handed to TheWebViewClient for its dialogs and activity starts.
        webView = new WVJBWebView(context);
        mainView = new FrameLayout(context);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The web view is added before the bar, so the bar is drawn on top of it.
        mainView.addView(webView);

        networkService = pageSandbox.getGlobalSandbox().networkService;

        // Full width and a fixed height of 5 pixels.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, 5);
        mainView.addView(bar, params);
        bar.setMax(100);
        webView.getSettings().setTextZoom(100);
        webSettings = this.webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // The configured agent text is appended after a space, so the platform's default user
        // agent string stays at the front.
        SystemConfig config = getPageSandbox().getGlobalSandbox().getConfig();
        if (config != null && !TextUtils.isEmpty(config.getHttpUserAgent())) {
            String ua = webSettings.getUserAgentString();

            ua += " " + config.getHttpUserAgent();
            webSettings.setUserAgentString(ua);
        }

        webSettings.setAllowFileAccess(true);

        webSettings.setJavaScriptEnabled(true);

        if (model.isEnablePlugin()) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }

        // The wide viewport is turned on only when zooming is allowed and is left untouched
        // otherwise.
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
        // Read after the text zoom was set to 100 above, so this records 100, the value restored
        // when the font-size override is switched off.
        oldTextZoom = webSettings.getTextZoom();
        if (model.isIgnoreSystemFontSize()) {
            webSettings.setTextZoom(100);
        }

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setFocusable(true);
        webView.requestFocus();

        // API 16 and later only; any exception is printed and setup carries on with the other
        // settings.
        try {
            if (Build.VERSION.SDK_INT >= 16) {
                webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        webView.setWebViewClient(new TheWebViewClient(context));
        // The chrome client is also stored in the static field, so the most recently created
        // widget's client is the one kept there.
        webView.setWebChromeClient(videoWebChromeclient = new VideoWebChromeClient());
        // Each new picture schedules a check one second later. The first check after a page start
        // fires the Lua callback, and later pictures in the same load do nothing until
        // onPageStarted clears the flag.
        webView.setPictureListener(new WebView.PictureListener() {
            public void onNewPicture(WebView view, Picture picture) {
                view.postDelayed(new Runnable() {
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

        // Constructed with the web view and the global sandbox; this widget keeps no reference to
        // it.
        new HtmlInterface(webView, pageSandbox.getGlobalSandbox());
    }

    /**
     * Opacity is re-applied only when the model differs from stableModel. The value is then copied
     * across, so the next reload skips it unless it changes again.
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
     * 不透明模式下，默认使用白色底色，除非设置背景色
     */
    public void _LUA_setOpaque(boolean opaque) {
        // The web view colour is not touched here; applyOpaque runs from onReload once it sees
        // model.opaque differ from stableModel.opaque.
        model.setOpaque(opaque);
        reload();
    }

    /**
     * Text zoom captured during onCreateView, restored when ignoring the system font size is
     * switched off.
     */
    private int oldTextZoom = 0;

    /**
     * Has no effect before onCreateView, because webSettings is still null then.
     */
    public void _LUA_setIgnoreSystemFontSize(boolean b) {
        if (this.webSettings != null) {
            if (b) {
                webSettings.setTextZoom(100);
            } else {
                webSettings.setTextZoom(oldTextZoom);
            }
        }
    }

    /**
     * When opaque, the colour is white unless a background colour is set. That colour uses
     * backgroundAlpha when it is not NaN and falls back to getDefaultBackgroundColor. When not
     * opaque, 0 makes the web view fully transparent.
     */
    public void applyOpaque() {
        int color;

        if (model.isOpaque()) {
            color = Color.parseColor("#FFFFFF");

            if (model.backgroundColor != null) {
                if (!Float.isNaN(model.backgroundAlpha)) {
                    color = ColorUtils.getColorFromObject(model.backgroundColor,
                            model.backgroundAlpha,
                            getDefaultBackgroundColor());
                } else {
                    color = ColorUtils.getColorFromObject(model.backgroundColor,
                            getDefaultBackgroundColor());
                }
            }

            webView.setBackgroundColor(color);
        } else {
            webView.setBackgroundColor(0);
        }
    }

    /**
     * Left empty so the base class does not paint a background; the web view background is set
     * only by applyOpaque.
     */
    @Override
    protected void applyBackground(View view) {
    }

    /**
     * Returns the frame rather than the web view, so layout applies to the web view and the bar
     * together.
     */
    @Override
    public View innerView() {
        return mainView;
    }

    /**
     * true 不显示等待条
     */
    public void _LUA_Busyhidden(boolean b) {
        // Changes the bar at once; loadURL and the client callbacks read the same stored flag
        // later.
        model.setBusyhidden(b);
        if (b) {
            bar.setVisibility(View.GONE);
        } else {
            bar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When both src and srcPackage are set, two loads are issued and the package index is
     * requested last.
     */
    @Override
    public void onCreated() {
        super.onCreated();
        if (model.getSrc() != null) {
            this.loadURL(model.getSrc());
            initSrc = model.getSrc();
        }
        if (model.getSrcPackage() != null) {
            this.loadURL(this.pageSandbox.getDataPath() + "/" + model.getSrcPackage() + "/index.html");
        }
    }

    /**
     * Lua handlers keyed by URL scheme; a handler is unref'd when it is replaced and again in
     * onDestroy.
     */
    private HashMap<String, LuaFunction> schemeHandlerMap = new HashMap<String, LuaFunction>();

    /**
     * Registering a scheme that already has a handler unrefs the previous handler before storing
     * the new one.
     */
    public void setSchemeHandler(String scheme, LuaFunction handler) {
        if (schemeHandlerMap.get(scheme) != null) {
            OSUtils.unref(schemeHandlerMap.get(scheme));
        }
        schemeHandlerMap.put(scheme, handler);
    }

    /**
     * Wraps the script in try/catch and loads it as a javascript: URL, so page errors are
     * swallowed. For example, "foo()" becomes "javascript:try{foo();}catch(err){;}". Does nothing
     * before the view exists.
     */
    public void execute(String script) {
        Log.d(TAG, "js:----------------------------" + script);
        if (this.webView != null) {
            this.webView.loadUrl("javascript:try{" + script + ";}catch(err){;}");
        }
    }

    public void onBackend() {
        super.onBackend();
        // Calls the page's own onBackend function if it defines one; if it does not, the nested
        // try ignores the error.
        execute("try{onBackend();}catch(e){;}");
    }

    /**
     * Static, so it is shared by every instance and overwritten by each new widget.
     */
    public static VideoWebChromeClient videoWebChromeclient;

    public class VideoWebChromeClient extends WebChromeClient {

        /**
         * Falls back to the loading_bg mipmap whenever the platform offers no default poster.
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
            if (super.getDefaultVideoPoster() == null) {
                return BitmapFactory.decodeResource(WebViewWidget.this.webView.getResources(), R.mipmap.loading_bg);
            }
            return super.getDefaultVideoPoster();
        }

        /**
         * Forces landscape and hides the frame. Only one full-screen view is kept: while one is
         * shown, a new request is refused through its callback. Otherwise the view is added to the
         * web view's root view.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // 强制横屏
            ((Activity) WebViewWidget.this.webView.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            WebViewWidget.this.mainView.setVisibility(View.GONE);
            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            ViewGroup viewGroup = (ViewGroup) WebViewWidget.this.webView.getRootView();
            viewGroup.addView(view);
            xCustomView = view;
            xCustomViewCallback = callback;
        }

        /**
         * Behaves like the two-argument form; the requested orientation is ignored and landscape
         * is always used.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            ((Activity) WebViewWidget.this.webView.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            WebViewWidget.this.mainView.setVisibility(View.GONE);
            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            ViewGroup viewGroup = (ViewGroup) WebViewWidget.this.webView.getRootView();
            viewGroup.addView(view);
            xCustomView = view;
            xCustomViewCallback = callback;
        }

        /**
         * Returns early when nothing is shown. Otherwise it restores portrait, tells the page the
         * view is hidden, removes the view from the root, and shows the frame again.
         */
        @Override
        public void onHideCustomView() {
            if (xCustomView == null || xCustomViewCallback == null) {
                return;
            }
            ((Activity) WebViewWidget.this.webView.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            xCustomViewCallback.onCustomViewHidden();
            ViewGroup viewGroup = (ViewGroup) WebViewWidget.this.webView.getRootView();
            viewGroup.removeView(xCustomView);
            xCustomView = null;
            WebViewWidget.this.mainView.setVisibility(View.VISIBLE);
            WebViewWidget.this.webView.getRootView().requestLayout();
            WebViewWidget.this.webView.getRootView().requestFocus();
        }

        /**
         * Progress runs from 0 to 100, matching the bar's maximum set in onCreateView.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            WebViewWidget.this.bar.setProgress(newProgress);
        }
    }

    /**
     * Static, so it is shared across instances; onDestroy clears it.
     */
    public static View xCustomView;
    private WebChromeClient.CustomViewCallback xCustomViewCallback;

    public void processLua(String href) {
        Log.i("i", "进来了----------------2" + href);
        if (href == null) {
            return;
        }

        String action;
        String result;

        if (href.startsWith("lua:///?")) {
            result = href.replace("lua:///?", "");
        } else {
            result = href;
        }
        // String.replace removes every occurrence, so the prefix text is also stripped from inside
        // the JSON body.
        result = result.replace("lua:///", "");
        JSONObject jsonObject = null;
        // If the body is not valid JSON, the stack trace is printed and nothing runs.
        try {
            jsonObject = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        StringBuilder sb = new StringBuilder();
        String head = (String) jsonObject.opt("head");
        if (head != null) {
            sb.append(head.toString());
            sb.append("\n");
        }
        if ((action = (String) jsonObject.opt("func")) == null) {
            CLog.d("webview", "进来了----------------4" + result);
            return;
        }
        sb.append(action);

        CLog.d("webview", "------------------" + sb.toString());
        Object arg;
        // An empty string runs "func()" through OSUtils.execute. A non-empty string is decoded and
        // passed in as an argument. A missing arg, or one of any other type such as a number or an
        // object, runs "func()" through runLuaBufferDirect.
        if ((arg = jsonObject.opt("arg")) instanceof String) {
            String sarg = (String) arg;
            if (sarg.length() == 0) {
                sb.append("()");
                Log.d(TAG, "exe lua no arg:" + sb.toString());
                OSUtils.execute(sb.toString(), pageSandbox);

            } else {
                // decode \\uXXXX escapes in the argument
                int i;
                while ((i = sarg.indexOf("\\u")) != -1) {
                    String e = sarg.substring(i, i + 6);
                    sarg = sarg.replace(e, decodeUnicode(e));
                }

                // The argument goes through a global variable rather than being spliced into the
                // Lua source, so its text is never parsed as code.
                pageSandbox.pushGlobalObject("webview_process_arg", sarg);
                sb.append("(webview_process_arg)");
                Log.d(TAG, "exe lua with arg:" + sb.toString() + "============>:" + sarg);

                pageSandbox.runLuaBufferDirect(sb.toString(), null);
            }
        } else {
            Log.d(TAG, "Unknown Type: " + arg);
            sb.append("()");
            Log.d(TAG, sb.toString());
            pageSandbox.runLuaBufferDirect(sb.toString(), null);
        }

        // The name of a page JavaScript function, called with no arguments on the UI thread after
        // the Lua code has run.
        String sent = jsonObject.optString("sent");
        if (StringUtils.isNotEmpty(sent)) {
            final String finalSent = sent;
            CAPManager.runOnUiThread(new Runnable() {
                public void run() {
                    execute(finalSent + "()");
                }
            });
        }
    }

    /**
     * An empty URL or a missing view hides the bar (when the busy bar is on) and returns. The
     * first URL ever passed is remembered as initSrc.
     */
    public void loadURL(String url) {
        if (StringUtils.isEmpty(url) || webView == null) {
            if (!model.isBusyhidden()) {
                bar.setVisibility(View.GONE);
            }
            return;
        }

        if (this.initSrc == null) {
            this.initSrc = url;
        }

        String absolutedUrl = null;
        // Resolved against the current page URL; when parseUrl returns null, nothing is loaded.
        absolutedUrl = parseUrl(webView.getUrl(), url);

        if (absolutedUrl != null) {
            webView.loadUrl(absolutedUrl);
        }
    }

    /**
     * True while a snapshot requested from another thread is still pending on the UI thread; read
     * and written under imageLock.
     */
    private boolean genImage = false;

    /**
     * An empty array used only as the monitor for the snapshot hand-off.
     */
    private Object[] imageLock = new Object[]{};

    private String parseUrl(String contextUrl, String url) {
        String secureCode = StringUtils.trimToEmpty(getPageSandbox().getGlobalSandbox().getSecureCode());
        String userSN = StringUtils.trimToEmpty(getPageSandbox().getGlobalSandbox().getUserSN());

        url = url.replace("${SECURE_CODE}", secureCode);
        url = url.replace("${USER_SN}", userSN);

        if (URLUtil.isValidUrl(url))
            return url;

        // Decoded so percent-encoded names match real files. The query is split at the first '?'
        // only when it is past position 0.
        String decodedUrl = Uri.decode(url);
        String tempUrl = decodedUrl;
        int questionIndex = decodedUrl.indexOf('?');
        if (questionIndex > 0) {
            tempUrl = decodedUrl.substring(0, questionIndex);
        }

        File file = pageSandbox.resolveFile(tempUrl);
        boolean goNet = false;
        // The branches left empty keep the file just found.
        if (file != null && file.exists()) {
        } else if (!tempUrl.startsWith("app://")) {
            file = pageSandbox.getDataFile(tempUrl);
            if (file != null && file.exists()) {
            } else {
                file = new File(tempUrl);
                if (!file.exists())
                    goNet = true;
            }
        } else {
            goNet = true;
        }

        // A malformed context URL shows a "page not found" alert and returns null.
        if (goNet && StringUtils.isNotEmpty(contextUrl)) {
            try {
                URL contextUrl1 = new URL(contextUrl);
                URL finalUrl = new URL(contextUrl1, url);

                url = finalUrl.toString();
                return url;
            } catch (MalformedURLException e) {
                CAPManager.alert("page not found", url, "ok");
            }
            return null;
        } else {
            Context context = pageSandbox.getGlobalSandbox().getContext();
            Uri uri = null;
            try {
                // Uri.fromFile is tried first; the FileProvider URI is used only if it throws, and
                // only on Android N or later.
                uri = Uri.fromFile(file);
            } catch (Exception e) {
                e.printStackTrace();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//适配android7.0
                    uri = FileProvider.getUriForFile(
                            context,
                            context.getPackageName() + "." + pageSandbox.getGlobalSandbox().getConfig().getFileprovider(),
                            file);
                }
            }
            // Re-attaches the decoded query, so "pages/a.html?x=1" found on disk becomes that
            // file's URI followed by "?x=1".
            if (questionIndex > 0) {
                url = uri.toString() + decodedUrl.substring(questionIndex);
            } else {
                url = uri.toString();
            }
            return url;
        }
    }

    /**
     * Unrefs all scheme handlers, clears the static custom view, blanks the page and destroys the
     * web view. It assumes onCreateView has run, and the web view must not be used afterwards.
     */
    public void onDestroy() {
        super.onDestroy();
        for (LuaFunction fct : schemeHandlerMap.values()) {
            fct.unref();
        }
        xCustomView = null;

        this.webView.loadUrl("about:blank");
        this.webView.freeMemory();
        this.webView.destroy();
    }

    /**
     * False before the view exists; afterwards it reports the web view's own history.
     */
    public boolean canBack() {
        if (this.webView != null) {
            return this.webView.canGoBack();
        }
        return false;
    }

    /**
     * Holds the activity chosen in onCreateView for dialogs and for starting other activities.
     */
    private final class TheWebViewClient extends WebViewClient {
        public TheWebViewClient(Context context) {
            this.context = context;
        }

        private Context context;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (WebViewWidget.this.webView == null) {
                    WebViewWidget.this.bar.setVisibility(View.GONE);
                }
                Log.d(TAG, "shouldOverrideUrlLoading url:---------" + url);
                String originalUrl = url;
                // Checks use the decoded URL, while scheme handlers receive the untouched
                // originalUrl.
                url = networkService.urldecode(url);
                String header = null;
                try {
                    URI uri = new URI(url);
                    header = uri.getScheme();
                } catch (Exception e) {
                    try {
                        String tempUrl = url;

                        String[] tempParts = tempUrl.split("://");
                        header = tempParts[0];
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                if (WebViewWidget.this.schemeHandlerMap.containsKey(header)) {
                    Log.d(TAG, "execute url:" + header + "---------" + originalUrl);
                    // The handler gets a delegate for this widget plus the raw URL, and the
                    // navigation is consumed.
                    schemeHandlerMap.get(header).executeWithoutReturnValue(
                            DelegateFactory.create(WebViewWidget.this),
                            originalUrl);
                    return true;
                }

                // about: navigations are consumed and never loaded by this path.
                if (url.startsWith("about:")) {
                    return true;
                }

                if (url.startsWith("lua:///")) {
                    processLua(url);
                    return true;
                }

                // The prefix is stripped and the rest is resolved by parseUrl. Only valid URLs are
                // opened, with a MIME type when one is known. If no activity can take the intent,
                // the URL is loaded here instead. An invalid result is consumed silently.
                if (url.startsWith("external:")) {
                    String url1 = url.substring("external:".length());
                    url1 = parseUrl(view.getUrl(), url1);
                    if (url1 != null && URLUtil.isValidUrl(url1)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String mimetype = MimeTypeUtils.getMimeType(url1);
                        if (mimetype != null) {
                            Uri data = Uri.parse(url1);
                            intent.setDataAndType(data, mimetype);
                        } else {
                            intent.setData(Uri.parse(url1));
                        }
                        try {
                            this.context.startActivity(intent);
                        } catch (Exception e) {
                            Log.w("Unable to open the url by using external program: " + url1, e);
                            view.loadUrl(url1);
                        }
                    }
                    return true;
                }

                // Handed to a viewer activity. If starting it throws, the outer catch returns
                // false and the web view loads the PDF itself.
                if (url.endsWith(".pdf")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    this.context.startActivity(intent);
                    return true;
                }
                // A second decode with URLDecoder in UTF-8. The prefix checks are case-sensitive,
                // and "http" also covers https.
                String url1 = url;
                try {
                    url1 = URLDecoder.decode(url1, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (url1.startsWith("file")) {
                    return false;
                } else if (url1.startsWith("content")) {
                    return false;
                } else if (url1.startsWith("http")) {
                    return false;
                }

                // Every other scheme, such as tel: or mailto:, opens through ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
                this.context.startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Cleared on every new page, so the picture listener can fire the Lua callback again.
            pageFinishedNotified = false;
            if (!model.isBusyhidden()) {
                if (WebViewWidget.this.webView != null) {
                    bar.setVisibility(View.VISIBLE);
                }
            }
            if (WebViewWidget.this.webView == null) {
                if (!model.isBusyhidden()) {
                    bar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only hides the bar; the Lua page-finished callback is driven by the picture listener
            // instead.
            super.onPageFinished(view, url);
            if (!model.isBusyhidden()) {
                bar.setVisibility(View.GONE);
            }
        }

        /**
         * Resolves strings through the activity held by this client.
         */
        public String getString(int id) {
            return context.getResources().getString(id);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String message = getString(com.hp.eos.android.R.string.webview_ssl_tips);
            switch (error.getPrimaryError()) {
                case SslError.SSL_EXPIRED:
                    // 证书过期
                    message = getString(com.hp.eos.android.R.string.webview_ssl_tips_2);
                    break;
                case SslError.SSL_IDMISMATCH://证书域名不匹配
                    message = getString(com.hp.eos.android.R.string.webview_ssl_tips_3);
                    break;
                case SslError.SSL_NOTYETVALID://证书还不可用
                    message = getString(com.hp.eos.android.R.string.webview_ssl_tips_4);
                    break;
                case SslError.SSL_UNTRUSTED://证书授权机构不可信
                    message = getString(com.hp.eos.android.R.string.webview_ssl_tips_1);
                    break;
            }
            message += getString(com.hp.eos.android.R.string.webview_ssl_tips_5);
            builder.setTitle(getString(com.hp.eos.android.R.string.webview_ssl_tips_title));
            builder.setMessage(message);

            // 设置确定按钮
            builder.setPositiveButton(getString(com.hp.eos.android.R.string.webview_ssl_tips_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //接受链接
                    handler.proceed();
                }
            });

            // 设置取消按钮
            builder.setNegativeButton(getString(com.hp.eos.android.R.string.webview_ssl_tips_cancle), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //拒绝
                    handler.cancel();
                }
            });

            AlertDialog alertDialog = builder.create();
            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (!model.isBusyhidden()) {
                bar.setVisibility(View.GONE);
            }

            // The error page template is looked up through the sandbox under
            // error/no-connection.html.
            String url = pageSandbox.resolveFile("error/no-connection.html").getAbsolutePath();

            if (url != null) {
                File file = new File(url);
                if (file.exists()) {
                    try {
                        BufferedReader reader = new BufferedReader(new FileReader(url));
                        StringBuffer errorHTML = new StringBuffer();
                        // escape the failing url so it stays a quoted script string
                        String safeUrl = failingUrl == null ? null
                                : failingUrl.replace("\\", "\\\\").replace("'", "\\'");
                        // quoteReplacement keeps any $ or backslash in the URL from being read as
                        // a group reference.
                        String replacement = Matcher.quoteReplacement("'" + safeUrl + "'");
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Matches ${currentUrl} and also repeated forms such as
                            // $${{currentUrl}}. Lines are joined without newlines.
                            line = line.replaceAll("[$]+[{]+currentUrl[}]+", replacement);
                            errorHTML.append(line);
                        }
                        loadHTML(errorHTML.toString(), "error");
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If reading or loading fails, the template file itself is loaded without
                        // the URL filled in.
                        loadURL(url);
                    }
                }
            }
        }
    }

    private String decodeUnicode(String s) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i > -1) {
            // Further pieces are searched for as two backslashes plus u, which the six-character
            // input never contains, so next is -1 and the loop ends.
            int next = s.indexOf("\\\\u", i + 2);
            String temp;
            if (next == -1) {
                temp = s.substring(i + 2, s.length());
            } else {
                temp = s.substring(i + 2, next);
            }
            i = next;

            sb.append(String.valueOf((char) Integer.parseInt(temp, 16)));
        }
        return sb.toString();
    }

    @Override
    public void onFront() {
        super.onFront();
        if (this.webView != null) {
            // Gives focus back to the web view when the page returns to the front.
            this.webView.requestFocus();
        }
    }

    public void onRemove() {
        super.onRemove();
    }

    @Override
    public void release() {
    }

    @Override
    public void showMessage(Map<String, Object> opt) {
        final String title = (opt.get("title") != null) ? opt.get("title").toString() : null;
        final String message = (opt.get("message") != null) ? opt.get("message").toString() : null;
        float time = 1000;
        if (opt.get("expireTime") != null) {
            time = NumberUtils.toFloat(opt.get("expireTime").toString()) == 0 ?
                    1000 : NumberUtils.toFloat(opt.get("expireTime").toString());
        }
        final AlertDialog mAlert = new AlertDialog.Builder(webView.getContext()).create();

        mAlert.setTitle(title);
        mAlert.setMessage(message);
        mAlert.setCancelable(false);
        mAlert.show();
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAlert.dismiss();
            }
        }, (int) time);
    }

    /**
     * Stored as given; only a LuaFunction will ever be called.
     */
    public void _LUA_setOnPageFinished(Object func) {
        this.onPageFinished = func;
    }

    @Override
    public void loadHTML(Object html, String baseFolderName) {
        try {
            if (html instanceof String) {
                String baseUrl;

                if (TextUtils.isEmpty(baseFolderName) || !baseFolderName.startsWith("/")) {
                    File folder = pageSandbox.getFolder(baseFolderName);
                    baseUrl = "file://" + folder.getAbsolutePath() + "/";
                } else {
                    baseUrl = "file://" + baseFolderName + "/";
                }
                webView.loadDataWithBaseURL(baseUrl, (String) html, "text/html", "utf-8", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setData(Object data) {
        if (data instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) data;
            String src = (String) map.get("src");
            if (src != null) {
                this.setSrc(src);
            }
            Object obj = map.get("disableFormData");
            if (obj != null) {
                this.setDisableFormData(obj);
            }

            obj = map.get("enablePlugin");
            if (obj != null) {
                this.setEnablePlugin(obj);
            }
            obj = map.get("zoomable");
            if (obj != null) {
                this.setZoomable(obj);
            }
            obj = map.get("showBusy");
            if (obj != null && this.webView != null) {
                this.setShowBusy(obj);
            }
            String srcPackage = (String) map.get("srcPackage");
            if (srcPackage != null) {
                this.setSrcPackage(srcPackage);
            }
        }
    }

    private void setCoverMessage(String msg) {
        this.alert.setMessage(msg);
        this.alert.show();
    }

    private void hideCoverMessage() {
        this.alert.dismiss();
    }

    public String getSrc() {
        return model.getSrc();
    }

    public String getSrcPackage() {
        return model.getSrcPackage();
    }

    /**
     * Loads index.html from a folder named after the package under the data path; "shop" gives
     * dataPath + "/shop/index.html".
     */
    public void setSrcPackage(String srcPackage) {
        model.setSrcPackage(srcPackage);
        this.loadURL(this.pageSandbox.getDataPath() + "/" + model.getSrcPackage() + "/index.html");
    }

    /**
     * Stores the URL and loads it at once, which goes through placeholder substitution and file
     * resolution in parseUrl.
     */
    public void setSrc(String url) {
        model.setSrc(url);
        this.loadURL(model.getSrc());
    }

    public boolean getDisableFormData() {
        return model.isDisableFormData();
    }

    /**
     * A Boolean is used directly; other values go through BooleanUtils.toBoolean, so "yes", "on"
     * and "true" mean true and any other text means false. Only true is applied live, and false
     * leaves form saving as it was.
     */
    public void setDisableFormData(Object disableFormData) {
        if (disableFormData != null) {
            boolean b = true;
            if (disableFormData instanceof Boolean) {
                b = (Boolean) disableFormData;
            } else {
                b = BooleanUtils.toBoolean(disableFormData.toString());
            }
            model.setDisableFormData(b);
            if (model.isDisableFormData()) {
                webSettings.setSaveFormData(false);
                webView.clearFormData();
            }
        }
    }

    public boolean getEnablePlugin() {
        return model.isEnablePlugin();
    }

    /**
     * Only enabling is applied to the live settings; false changes the model alone.
     */
    public void setEnablePlugin(Object enablePlugin) {
        if (enablePlugin != null) {
            boolean b = true;
            if (enablePlugin instanceof Boolean) {
                b = (Boolean) enablePlugin;
            } else {
                b = BooleanUtils.toBoolean(enablePlugin.toString());
            }
            model.setEnablePlugin(b);
            if (model.isEnablePlugin()) {
                webSettings.setPluginState(WebSettings.PluginState.ON);
            }
        }
    }

    public boolean getZoomable() {
        return model.isZoomable();
    }

    /**
     * Enabling turns on zoom support and the built-in controls but, unlike onCreateView, leaves
     * the wide viewport unchanged; false changes the model alone.
     */
    public void setZoomable(Object zoomable) {
        if (zoomable != null) {
            boolean b = true;
            if (zoomable instanceof Boolean) {
                b = (Boolean) zoomable;
            } else {
                b = BooleanUtils.toBoolean(zoomable.toString());
            }
            model.setZoomable(b);
            if (model.isZoomable()) {
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
            }
        }
    }

    public boolean getShowBusy() {
        // The model stores the inverse flag, so true here means the busy bar is shown.
        return !model.isBusyhidden();
    }

    /**
     * Only the model changes; the bar itself follows on the next load or page callbacks.
     */
    public void setShowBusy(Object showBusy) {
        if (showBusy != null) {
            boolean b = true;
            if (showBusy instanceof Boolean) {
                b = (Boolean) showBusy;
            } else {
                b = BooleanUtils.toBoolean(showBusy.toString());
            }
            model.setBusyhidden(!b);
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that created
     * the widget. It re-lays out and refocuses the frame for any message.
     */
    Handler postd = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            WebViewWidget.this.mainView.requestLayout();
            WebViewWidget.this.mainView.requestFocus();
        }
    };

    @Override
    public void _LUA_setMarginBottom(Object marginBottom) {
        model.marginBottom = PNum.pnumWithObject(marginBottom);

        this.reload();
        // The re-layout comes 500 ms after reload, and the message code 1 is never inspected.
        postd.sendEmptyMessageDelayed(1, 500);
    }

    @Override
    public LuaImage getContentSnapshot() {
        if (this.webView == null) return null;

        if (CAPManager.isMainThread()) {
            return getContentSnapshotInner();
        } else {
            final LuaImage[] returns = new LuaImage[1];
            synchronized (imageLock) {
                // The flag is set while holding the lock, before posting. Because wait releases
                // the lock, the runnable can take it, and its clear and notify cannot be missed.
                genImage = true;

                CAPManager.runOnUiThread(new Runnable() {
                    public void run() {
                        returns[0] = getContentSnapshotInner();

                        synchronized (imageLock) {
                            genImage = false;
                            imageLock.notifyAll();
                        }
                    }
                });

                while (genImage)
                    try {
                        imageLock.wait(1000);
                    } catch (InterruptedException e) {
                        // An interrupt does not end the wait; the loop keeps going until the UI
                        // thread clears the flag.
                        imageLock.notifyAll();
                    }
            }

            return returns[0];
        }
    }

    /**
     * Captures the whole web view picture; if it has zero size, the activity's decor view is drawn
     * instead. RGB_565 keeps no alpha.
     */
    private LuaImage getContentSnapshotInner() {
        try {
            Picture picture = this.webView.capturePicture();
            Bitmap bitmap = null;

            if (picture.getWidth() > 0 && picture.getHeight() > 0) {
                bitmap = Bitmap.createBitmap(picture.getWidth(),
                        picture.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawPicture(picture);
                picture.draw(canvas);
            } else {
                View view = ((Activity) getPageSandbox().getGlobalSandbox().getContext()).getWindow().getDecorView();

                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                view.draw(canvas);
            }

            // Every snapshot overwrites the same "snap" file in the temp root, so an earlier
            // LuaImage path points at the newest image.
            File output = new File(getPageSandbox().getGlobalSandbox().getTempRoot(), "snap");

            try {
                if (output.exists())
                    output.delete();
                FileOutputStream out = new FileOutputStream(output);
                // PNG is lossless, so the quality value of 80 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                LuaImage luaImage = LuaImage.create(output.getAbsolutePath());

                return luaImage;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
