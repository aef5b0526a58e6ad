/*
 * Runs the scripts' "weixin" service through a sign-in round trip without the real app. A dynamic
 * proxy stands in for the SDK's IWXAPI, and answerAuth starts WXEntryActivity with a packed
 * SendAuth.Resp in its intent. The proxy must be set on the service before auth is called: its
 * handleIntent is what turns that intent back into a response for the handler.
 */
package com.hp.eos.android.service;

import static com.solrotor.tni.ui.activity.AppStart.global;
import static com.solrotor.tni.ui.activity.AppStart.run;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.solrezo.order.wxapi.WXEntryActivity;
import com.solrotor.tni.ui.activity.AppStart;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The scripts' "weixin" service, registered at the start under app.properties' weixin.appId.
 */
@RunWith(RobolectricTestRunner.class)
public class WeixinServiceTest {
    private static final String APP = "Bootstrap";

    /**
     * WeChat can't run here and the SDK takes answers only from it: a proxy plays the SDK's
     * IWXAPI, handing the answer in the intent to the handler as the SDK does.
     */
    public static IWXAPI answeringApi() {
        // Every IWXAPI call lands in this handler. Methods returning boolean get true and all
        // others get null, so calls other than handleIntent have no effect.
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    // For handleIntent(intent, handler), the response is rebuilt from the intent's
                    // extras with SendAuth.Resp's Bundle constructor and passed to onResp.
                    if (method.getName().equals("handleIntent")) {
                        ((IWXAPIEventHandler) args[1]).onResp(new SendAuth.Resp(((Intent) args[0]).getExtras()));
                    }
                    return method.getReturnType() == boolean.class ? true : null;
                });
    }

    /** WeChat hands a sign-in answer back, starting the app's entry activity. */
    public static void answerAuth(String code, String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = state;
        Bundle answer = new Bundle();
        // toBundle writes code and state in the form the proxy reads back from the extras.
        resp.toBundle(answer);
        // setup takes the activity through create, start and resume, so the intent is handled
        // before this call returns.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(answer)).setup();
    }

    @Test
    public void anAuthAnswerReachesTheScriptThroughTheEntryActivity() throws Exception {
        AppStart.start();
        // getInstalled is checked while the service still has its own API, before the proxy
        // replaces it.
        assertEquals(0, run(APP, "wx = registry.getService('weixin')\ninstalled = wx:getInstalled()"));
        assertEquals(false, global(APP, "installed"));

        ((LUA_WeixinService) AppStart.globalSandbox().getESRegistry().getService("weixin")).setApi(answeringApi());
        assertEquals(0, run(APP, "wx:auth{state = 's1', onResp = function(r) answer = r end}"));
        answerAuth("C1", "s1");
        // The script's onResp receives the response as a table, and its code is the one answerAuth
        // sent with state "s1".
        assertEquals("C1", ((Map<?, ?>) global(APP, "answer")).get("code"));
    }
}
