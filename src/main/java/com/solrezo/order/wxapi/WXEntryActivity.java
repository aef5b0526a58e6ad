/*
 * Passes WeChat's response intent to whichever service can take it, then closes. The web page's
 * WeixinService, held statically by HtmlInterface, is tried first. Otherwise the weixin service
 * registered in the last global sandbox is used, if it is a LUA_WeixinService ready for a
 * response.
 */
package com.solrezo.order.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.service.LUA_WeixinService;
import com.solrotor.tni.cus.widget.HtmlInterface;
import com.solrotor.tni.service.WeixinService;

/**
 * WeChat hands its answers back by starting <application id>.wxapi.WXEntryActivity (payments
 * WXPayEntryActivity): each answer goes to the service that sent a request, the web page's
 * WeixinService first, then the scripts' "weixin" service.
 */
public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
        // It finishes right after handing the intent on, so nothing is shown.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to a running instance is handled the same way.
        handle(intent);
    }

    private void handle(Intent intent) {
        WeixinService page = HtmlInterface.wxservice;
        Object lua = CAPManager.getLastGlobalSandbox() == null ? null
                : CAPManager.getLastGlobalSandbox().getESRegistry().getService("weixin");
        // When neither service can take the response, it is dropped.
        if (page != null && page.canHandleResponse()) {
            page.getApi().handleIntent(intent, page);
        } else if (lua instanceof LUA_WeixinService && ((LUA_WeixinService) lua).canHandleResponse()) {
            ((LUA_WeixinService) lua).getApi().handleIntent(intent, (LUA_WeixinService) lua);
        }
    }
}
