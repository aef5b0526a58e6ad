/*
 * Connects Lua scripts to the opensdk IWXAPI. share, pay, auth, openminiprogram and
 * launchMiniProgram each build an opensdk request from a Lua map and send it through the api bound
 * to the current app id. share, pay and auth first store their map in last. When the SDK later
 * calls onResp, it looks up an onResp LuaFunction in that map, passes it the response fields and
 * clears last. Only one map is held, so a later request replaces the callback of an earlier one.
 */
package com.hp.eos.android.service;

import android.content.Context;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.sandbox.AppSandbox;
import com.lanrerio.utils.CLog;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class LUA_WeixinService extends AbstractLuaTableCompatible implements LuaTableCompatibleState, IService, IWXAPIEventHandler {

    private String wxid;

    /**
     * Argument map of the latest share, pay or auth call. onResp reads its onResp entry and then
     * resets this to null.
     */
    private Map<?, ?> last;

    public IWXAPI api;

    /**
     * Set by setCurrentState. share uses it to find the app sandbox that resolves thumbnail, image
     * and emoticon paths, so it must be set before a media share.
     */
    private LuaState state;

    private Context context;

    public LUA_WeixinService(Context context , String wxid) {

        this.wxid = wxid;
        this.context = context;

        // The api is bound to this id and registered at once, so requests can be sent straight
        // after construction.
        api = WXAPIFactory.createWXAPI(context, wxid);

        api.registerApp(wxid);

        this.wxid = wxid;
    }

    public String getWxid() {
        return wxid;
    }

    public void setWxid(String wxid) {
        this.wxid = wxid;
    }

    public IWXAPI getApi() {
        return api;
    }

    public void setApi(IWXAPI api) {
        this.api = api;
    }

    /**
     * Swaps to a new app id: the old api is unregistered, a fresh one is created and registered,
     * and registration's result is returned. pay copies wxid into appId, so payments follow the
     * new id.
     */
    public boolean registerApp(String wxid) {

        if(api != null) {
            api.unregisterApp();
        }

        this.api = WXAPIFactory.createWXAPI(context, wxid);
        this.wxid = wxid;

        return api.registerApp(wxid);
    }

    @Override
    public void setCurrentState(LuaState luaState) {
        this.state = luaState;
    }

    /**
     * Returns false for null data, otherwise the result of sendReq. Kind text uses the text value
     * as both the message text and its description. Kind media builds a titled message whose
     * object depends on mediatype.
     */
    public boolean share(Map<?,?> data) {

        if(data == null)
            return false;

        SendMessageToWX.Req req = new SendMessageToWX.Req();

        // A missing kind becomes the string null, so neither branch runs and only the scene is
        // set.
        String kind = String.valueOf(data.get("kind"));

        if("text".equalsIgnoreCase(kind)) {
            String text = String.valueOf(data.get("text"));
            WXMediaMessage msg = new WXMediaMessage();
            WXTextObject textObject = new WXTextObject();
            textObject.text = text;
            msg.mediaObject = textObject;
            msg.description = text;
            req.message = msg;

            req.transaction = buildTransaction(kind);
        } else if("media".equalsIgnoreCase(kind)) {

            String mediatype = String.valueOf(data.get("mediatype"));

            String url = (String) data.get("url");

            {
                // The transaction is mediatype plus the current milliseconds, for example
                // image12345, and onResp reports it back under transaction.
                req.transaction = buildTransaction(mediatype);

                WXMediaMessage msg = new WXMediaMessage();
                msg.title = (String) data.get("title");
                msg.description = (String) data.get("description");
                req.message = msg;

                AppSandbox sandBox = OSUtils.getSandbox(state);

                // The thumbnail is optional and is read only when given as a String sandbox path.
                // A read failure is printed and leaves thumbData unset while the share goes on.
                if(data.get("thumbnail") instanceof String) {
                    final File thumFile = sandBox.resolveFile((String) data.get("thumbnail"));

                    try {
                        byte[] thumb = FileUtils.readFileToByteArray(thumFile);
                        msg.thumbData = thumb;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if("image".equalsIgnoreCase(mediatype)) {
                    WXImageObject imageObject = new WXImageObject();
                    // Values beginning with http pass through as given. Anything else is resolved
                    // as a sandbox path and sent as an absolute file path.
                    if(url.startsWith("http")) {
                        imageObject.imagePath = url;
                    } else {
                        final File file = sandBox.resolveFile(url);
                        imageObject.imagePath = file.getAbsolutePath();
                    }
                    msg.mediaObject = imageObject;
                } else if("emoticon".equalsIgnoreCase(mediatype)) {
                    WXEmojiObject emojiObject = new WXEmojiObject();
                    try {
                        File emojiFile = sandBox.resolveFile(url);
                        emojiObject.emojiPath =  emojiFile.getCanonicalPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    msg.mediaObject = emojiObject;
                } else if("webpage".equalsIgnoreCase(mediatype)) {
                    WXWebpageObject webPageObject = new WXWebpageObject();
                    webPageObject.webpageUrl = url;

                    msg.mediaObject = webPageObject;
                } else if("program".equalsIgnoreCase(mediatype)) {
                    WXMiniProgramObject object = new WXMiniProgramObject();

                    object.webpageUrl = (String) data.get("webpageurl");
                    // username wins when both spellings are present. With neither, userName stays
                    // unset.
                    if(data.containsKey("username") || data.containsKey("userName"))
                        object.userName = String.valueOf(data.containsKey("username") ? data.get("username") : data.get("userName"));
                    object.path = (String) data.get("path");

                    if(data.get("miniprogramType") != null) {
                        try {
                            // Parsing through float accepts decimal input, so 2.0 becomes 2. A
                            // value that does not parse is printed and the type keeps its default.
                            object.miniprogramType = Float.valueOf(Float.parseFloat(String.valueOf(data.get("miniprogramType")))).intValue();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    msg.mediaObject = object;
                }
            }


        }

        Object obj = data.get("scene");
        // Scene names match exactly and case-sensitively; any other value leaves the request's
        // default scene.
        if("session".equals(obj)) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else if("timeline".equals(obj)) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if("favorite".equals(obj)) {
            req.scene = SendMessageToWX.Req.WXSceneFavorite;
        }

        this.last= data;

       return api.sendReq(req);

    }

    public boolean pay(Map<?, ?> data) {
        if(data == null)
            return false;

        PayReq req = new PayReq();

        req.transaction = buildTransaction("pay");
        // appId comes from this service's registered id, not from data. The remaining fields are
        // cast to String from their keys.
        req.appId = wxid;

        req.packageValue = (String) data.get("package");
        req.nonceStr = (String) data.get("nonceStr");
        req.partnerId = (String) data.get("partnerId");
        req.prepayId = (String) data.get("prepayId");
        req.sign = (String) data.get("sign");
        req.timeStamp = (String) data.get("timeStamp");

        this.last = data;

        return api.sendReq(req);
    }

    public boolean auth(Map<?,?> data) {
        SendAuth.Req req = new SendAuth.Req();
        req.state = (String) data.get("state");
        req.scope = (String) data.get("scope");

        if(req.scope == null)
            req.scope = "snsapi_userinfo";

        this.last= data;

        return api.sendReq(req);

    }

    public boolean openminiprogram(Map<?,?> data) {

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();

        req.userName = (String) data.get("originId");
        req.path = (String) data.get("path");
        // Type defaults to 0 unless miniprogramType is given. This method reads originId for the
        // user name and does not store data in last.
        req.miniprogramType = 0;
        if(data.get("miniprogramType") != null) {
            try {
                req.miniprogramType = Float.valueOf(Float.parseFloat(String.valueOf(data.get("miniprogramType")))).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return api.sendReq(req);
    }

    /**
     * Logs and returns false on null data. As in openminiprogram, the map is not stored in last.
     */
    public boolean launchMiniProgram(Map<?,?> data) {

        if(data == null) {
            CLog.d("wxservice", "invaild args on weixin launchMiniProgram");
            return false;
        }

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();

        if(data.containsKey("username") || data.containsKey("userName"))
            req.userName = String.valueOf(data.containsKey("username") ? data.get("username") : data.get("userName"));

        req.path = String.valueOf(data.get("path"));
        if(data.get("miniProgramType") != null) {
            try {
                req.miniprogramType = Float.valueOf(Float.parseFloat(String.valueOf(data.get("miniProgramType")))).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return api.sendReq(req);

    }

    private String buildTransaction(final String type) {
        // A null type gives only the milliseconds, such as 12345. Otherwise the type is prefixed,
        // as in pay12345.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        System.out.println("onReq");
    }

    /**
     * The SDK calls this with the result of a sent request. If the stored map holds a callback, it
     * receives errCode, errStr, type, openId and transaction. It also receives subtype fields:
     * returnKey for pay, extMsg for mini-program launch, and code, country, lang, state and url
     * for auth.
     */
    @Override
    public void onResp(BaseResp baseResp) {

        LuaFunction callback = null;

        if(last != null) {
            callback = (LuaFunction) last.get("onResp");
        }

        if(callback != null) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("errCode", baseResp.errCode);
            map.put("errStr", baseResp.errStr);
            map.put("type", baseResp.getType());
            map.put("openId", baseResp.openId);
            map.put("transaction", baseResp.transaction);

            if(baseResp instanceof PayResp) {
                map.put("returnKey", ((PayResp) baseResp).returnKey);
            } else if(baseResp instanceof SendMessageToWX.Resp) {
                // share responses carry no extra fields
            } else if(baseResp instanceof SendAuth.Resp) {
                map.put("code", ((SendAuth.Resp) baseResp).code);
                map.put("country", ((SendAuth.Resp) baseResp).country);
                map.put("lang", ((SendAuth.Resp) baseResp).lang);
                map.put("state", ((SendAuth.Resp) baseResp).state);
                map.put("url", ((SendAuth.Resp) baseResp).url);
            } else if(baseResp instanceof WXLaunchMiniProgram.Resp) {
                map.put("extMsg", ((WXLaunchMiniProgram.Resp) baseResp).extMsg);
            }

            callback.executeWithoutReturnValue(map);
        }

        // Cleared whether or not a callback ran, so each stored map answers at most one response.
        last = null;
    }

    public boolean _LUA_getInstalled() {
        return getInstalled();
    }

    public boolean getInstalled() {
        return api.isWXAppInstalled();
    }

    /**
     * True between a share, pay or auth call and the response that clears last.
     */
    public boolean canHandleResponse() {
        return last != null;
    }

    @Override
    public boolean singleton() {
        return true;
    }

}
