/*
 * Stand-in for the WVJBWebView JavaScript-bridge library, which no registry serves here. The page
 * and Java call each other's handlers by name over the WebView's JavaScript interface
 * "WVJBInterface": the page posts {handlerName, data, callbackId} and gets {responseId,
 * responseData} back; Java sends {handlerName, data} to the bridge script it puts in each loaded
 * page.
 */
package com.jsbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class WVJBWebView extends WebView {
    public interface WVJBResponseCallback {
        void onResult(Object data);
    }

    public interface WVJBHandler {
        void handler(Object data, WVJBResponseCallback callback);
    }

    /** Defines window.WebViewJavascriptBridge (registerHandler, callHandler) in the page. */
    static final String BRIDGE_SCRIPT = "window.WebViewJavascriptBridge||(function(){var hs={},cbs={},n=0;"
            + "function post(m){WVJBInterface.postMessage(JSON.stringify(m));}"
            + "window.WebViewJavascriptBridge={registerHandler:function(h,f){hs[h]=f;},"
            + "callHandler:function(h,d,c){var m={handlerName:h,data:d};if(c){m.callbackId='js'+(++n);cbs[m.callbackId]=c;}post(m);},"
            + "_handleMessageFromJava:function(m){if(m.responseId){var c=cbs[m.responseId];delete cbs[m.responseId];if(c)c(m.responseData);return;}"
            + "var f=hs[m.handlerName];if(f)f(m.data,function(){});}};})();";

    private final Map<String, WVJBHandler> handlers = new HashMap<String, WVJBHandler>();

    public WVJBWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), "WVJBInterface");
        super.setWebViewClient(new BridgeClient(new WebViewClient()));
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        handlers.put(handlerName, handler);
    }

    /**
     * The callback is never stored or called, and the page's handler answers into an empty
     * function, so no response reaches Java; the library hands the page's response to this
     * callback.
     */
    public void callHandler(String handlerName, Object data, WVJBResponseCallback callback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        send(message);
    }

    /** Runs the page's side on the UI thread, as a WebView needs, whichever thread answers. */
    private void send(JSONObject message) {
        final String script = BRIDGE_SCRIPT + "WebViewJavascriptBridge._handleMessageFromJava(" + message + ");";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        }
    }

    /** A message from the page: a call of a Java handler. */
    void dispatch(String json) {
        try {
            JSONObject message = new JSONObject(json);
            WVJBHandler handler = handlers.get(message.optString("handlerName"));
            if (handler == null) {
                return;
            }
            final String callbackId = message.optString("callbackId", null);
            handler.handler(message.opt("data"), new WVJBResponseCallback() {
                @Override
                public void onResult(Object data) {
                    if (callbackId == null) {
                        return;
                    }
                    JSONObject response = new JSONObject();
                    try {
                        response.put("responseId", callbackId);
                        response.put("responseData", data);
                    } catch (JSONException e) {
                        throw new IllegalArgumentException(e);
                    }
                    send(response);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The page's side of the bridge; its calls arrive on a WebView thread and run on the UI thread. */
    public class Bridge {
        @JavascriptInterface
        public void postMessage(final String json) {
            post(new Runnable() {
                @Override
                public void run() {
                    dispatch(json);
                }
            });
        }
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(new BridgeClient(client));
    }

    /** Puts the bridge script in each finished page and hands every call on to the given client. */
    private class BridgeClient extends WebViewClient {
        private final WebViewClient client;

        BridgeClient(WebViewClient client) {
            this.client = client;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return client.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            client.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            client.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            evaluateJavascript(BRIDGE_SCRIPT, null);
            client.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            client.onReceivedSslError(view, handler, error);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            client.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
