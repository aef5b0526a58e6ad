/*
 * Wraps the WeChat open SDK: it registers an app id, turns string-keyed maps into share, payment,
 * login and mini-program requests, and hands SDK responses back as flat maps. Every request is
 * sent through the IWXAPI held in api. Responses arrive in onResp, which copies the common and the
 * type-specific fields into a HashMap tagged with a type code and passes it to the
 * WeiXinPayCallBack. share, pay and auth record their argument map in last, which
 * canHandleResponse tests, and registerApp replaces api and wxid together.
 */
package com.solrotor.tni.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.bumptech.glide.Glide;
import com.lanrerio.utils.CLog;
import com.solrotor.tni.cus.widget.HtmlInterface;
import com.solrotor.tni.utils.DownloadUtils;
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
import com.lanrerio.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class WeixinService implements IWXAPIEventHandler {
	private Context context;
	/**
	 * Rebuilt by registerApp; every request method sends through it.
	 */
	public IWXAPI api;
	/**
	 * App id, used both for registration and as PayReq.appId.
	 */
	private String wxid;
	/**
	 * May be null; every use checks it first.
	 */
	WeiXinPayCallBack callBack;


	/**
	 * Creates and registers the SDK handle right away, so requests can be sent as soon as the
	 * object exists.
	 */
	public WeixinService(Context context,WeiXinPayCallBack callBack,String wxid) {

		this.wxid=wxid;
		this.context = context;

		this.api = WXAPIFactory.createWXAPI(context, wxid);

		api.registerApp(wxid);

        this.wxid=wxid;
		this.callBack = callBack;
	}

	/**
	 * Built with no Looper argument, so it binds to the looper of the thread that constructs this
	 * service; share posts its sendReq onto that thread.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

		}

	};

	public String getWxid() {
		return wxid;
	}

	/**
	 * Changes only the stored id, not the registered api; pay then sends the new id as appId.
	 */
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
	 * Unregisters the old handle, then creates and registers a new one for wxid; the returned
	 * value is what the new handle's registerApp reports.
	 */
	public boolean registerApp(String wxid) {

		if(api != null){
		    api.unregisterApp();
		}

		this.api = WXAPIFactory.createWXAPI(context, wxid);

		boolean result = api.registerApp(wxid);
		this.wxid = wxid;
		return result;
	}

	private static byte[] newdata;
	/**
	 * Reads the whole stream into memory in 1 KB chunks, then closes both streams.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while( (len = inStream.read(buffer)) != -1) {
			outSteam.write(buffer, 0, len);
		}
		outSteam.close();
		inStream.close();
		return outSteam.toByteArray();
	}

	/**
	 * kind selects text or media, and media then branches on mediatype to image, emoticon, webpage
	 * or mini program; any other kind leaves req.message unset. It returns true once the send is
	 * posted, not when WeChat accepts it, and the outcome arrives later through onResp.
	 */
	public synchronized boolean share(Map<?,?> arg) throws InterruptedException {
		if(arg == null) return false;
		WXMediaMessage msg = new WXMediaMessage();
		SendMessageToWX.Req req = new SendMessageToWX.Req();

		// String.valueOf turns a missing kind into the text "null", which matches no branch.
		String kind = String.valueOf(arg.get("kind"));


		if("text".equalsIgnoreCase(kind)) {
			String text = String.valueOf(arg.get("text"));
			WXTextObject textObj = new WXTextObject();
			textObj.text = text;
			msg.mediaObject = textObj;
			msg.description = text;
			req.message = msg;
			// The transaction id is the kind followed by the current time in milliseconds.
			req.transaction = buildTransaction(kind);
		} else if("media".equalsIgnoreCase(kind)) {
			String mediatype = String.valueOf(arg.get("mediatype"));
			String url = (String)arg.get("url");
			req.transaction = buildTransaction(mediatype);
			msg.title = (String)arg.get("title");
			msg.description = (String)arg.get("description");
			req.message = msg;
			// Only a string thumbnail is fetched. Glide's get() blocks the calling thread until
			// the 250x250 bitmap loads, and any failure is printed so the share goes on without a
			// thumbnail.
			if(arg.get("thumbnail") instanceof  String) {
				String thumbUrl = (String)arg.get("thumbnail");
				try {
					Bitmap bmp = Glide.with(context).load(thumbUrl).asBitmap().into(250,250).get();
					System.out.println("^^^^^^^大小："+bmp.getAllocationByteCount());
					byte[] data = null;
					// Only webpage and miniProgram get thumb data, passed size limits of 32 KB and
					// 125 KB; for any other media type thumbData is set to null.
					if("webpage".equalsIgnoreCase(mediatype)){
						data = HtmlInterface.bitmap2Bytes(bmp,32*1024);
					}else if("miniProgram".equalsIgnoreCase(mediatype)){
						data = HtmlInterface.bitmap2Bytes(bmp,125*1024);
					}

					msg.thumbData = data;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}


			if("image".equalsIgnoreCase(mediatype)) {
				WXImageObject obj;
				// url is tried as an http address, then as a data URI whose payload follows the
				// first comma, and otherwise as a local path. For example,
				// "data:image/png;base64,AAAA" gives s = 22 and in = "AAAA".
				if(url.startsWith("http")) {
					Bitmap mBitmap = DownloadUtils.loadHttpBitmap(url);
					obj = new WXImageObject(mBitmap);
				} else if(url.contains(",")) {
					int s = url.substring(0,url.indexOf(",")).length()+1;
					String in = url.substring(s,url.length());

					Bitmap mBitmap = FileUtils.base64ToPicture(in);
					obj = new WXImageObject(mBitmap);
				} else {
					obj = new WXImageObject();
					obj.imagePath = url;
				}
				

				msg.mediaObject = obj;
			} else if("emoticon".equalsIgnoreCase(mediatype)) {
				WXEmojiObject obj = new WXEmojiObject();
				obj.emojiPath = url;
				msg.mediaObject = obj;
			} else if("webpage".equalsIgnoreCase(mediatype)) {
				WXWebpageObject obj = new WXWebpageObject();
				obj.webpageUrl = url;
				msg.mediaObject = obj;
			} else if("miniProgram".equalsIgnoreCase(mediatype)){

				WXMiniProgramObject obj = new WXMiniProgramObject();
				obj.webpageUrl=(String)arg.get("webpageurl"); // 兼容低版本的网页链接
				if(arg.containsKey("username") || arg.containsKey("userName")) {
					// When both spellings are present, username wins.
					obj.userName = String.valueOf(arg.containsKey("username") ? arg.get("username") : arg.get("userName"));     // 小程序原始id
				}
				if(arg.get("path") != null) {
				    obj.path = (String)arg.get("path");            //小程序页面路径；对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。
				}
				if(arg.get("miniprogramType") != null) {
					try {
						// The value is parsed as a float and truncated, so 2.0 becomes 2; an
						// unparsable value is printed and the field keeps its default.
						obj.miniprogramType = Float.valueOf(Float.parseFloat(String.valueOf(arg.get("miniprogramType")))).intValue();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				msg.mediaObject=obj;
			}
		}

		// A missing or unknown scene leaves req.scene at the SDK default.
		Object scene = arg.get("scene");
		if("session".equals(scene)) {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else if("timeline".equals(scene)) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else if("favorite".equals(scene)) {
			req.scene = SendMessageToWX.Req.WXSceneFavorite;
		}

		this.last = arg;
		final  SendMessageToWX.Req req1 = req;
		// sendReq runs on the handler's thread and its result is discarded; beginRequest is then
		// called on the callback.
		handler.post(new Runnable() {
			public void run() {
				api.sendReq(req1);
				if(callBack != null){
					callBack.beginRequest();
				}
			}
		});


		return true;
	}
	/**
	 * Copies the map's fields as they are, so a non-String value throws ClassCastException. appId
	 * comes from wxid rather than the map, and the result is whatever sendReq returns.
	 */
	public boolean pay(Map<?,?> arg){
		if(arg == null) return false;
		PayReq request = new PayReq();
		request.transaction = buildTransaction("pay");

		request.appId = this.wxid;
		request.packageValue = (String)arg.get("package");
		request.nonceStr = (String)arg.get("nonceStr");
		request.partnerId = (String)arg.get("partnerId");
		request.prepayId = (String)arg.get("prepayId");
		request.sign = (String)arg.get("sign");
		request.timeStamp = (String)arg.get("timeStamp");
        this.last = arg;
		return api.sendReq(request);
	}

	/**
	 * arg must be non-null here, unlike in share and pay; scope falls back to snsapi_userinfo when
	 * it is absent.
	 */
	public boolean auth(Map<?,?> arg){
		SendAuth.Req req = new SendAuth.Req();
		req.state = (String)arg.get("state");
		req.scope = (String)arg.get("scope");
		if(req.scope == null) {
			req.scope = "snsapi_userinfo";
		}
		this.last = arg;
		return api.sendReq(req);
	}

	/**
	 * Reads originId rather than username, and the key miniprogramType; without a type the request
	 * sends 0.
	 */
	public boolean openminiprogram(Map<?,?> arg){
		WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
		req.userName=(String)arg.get("originId");
		req.path=(String)arg.get("path");
		req.miniprogramType = 0;

		if(arg.get("miniprogramType") != null) {
			try {
				req.miniprogramType = Float.valueOf(Float.parseFloat(String.valueOf(arg.get("miniprogramType")))).intValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return api.sendReq(req);
	}

	/**
	 * Unlike openminiprogram, this reads username or userName and the key miniProgramType with a
	 * capital P, and leaves the type at the request's default when the key is absent.
	 */
	public boolean launchMiniProgram(Map<?,?> arg){
        if(arg == null){
            CLog.d("wxservice","invaild args on weixin launchMiniProgram");
            return false;
        }
        WXLaunchMiniProgram.Req launchMiniProgramReq = new WXLaunchMiniProgram.Req();
        if(arg.containsKey("username") || arg.containsKey("userName")) {
            launchMiniProgramReq.userName = String.valueOf(arg.containsKey("username") ? arg.get("username") : arg.get("userName"));     // 小程序原始id
        }
        launchMiniProgramReq.path = arg.get("path") != null ? String.valueOf(arg.get("path")) : null;            //拉起小程序页面的可带参路径，不填默认拉起小程序首页，对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。
        if(arg.get("miniProgramType") != null) {
            try {
                launchMiniProgramReq.miniprogramType = Float.valueOf(Float.parseFloat(String.valueOf(arg.get("miniProgramType")))).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return api.sendReq(launchMiniProgramReq);

    }




	
/**
 * A null type yields only the millisecond time; otherwise the type comes first, for example "pay"
 * followed by the current millis.
 */
private String buildTransaction(final String type) {
return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
}

/**
 * Requests coming from WeChat are only printed.
 */
@Override
public void onReq(BaseReq req) {
	System.out.println("onReq");
	
}

@Override
public void onResp(BaseResp resp) {
	if(null!=resp){
		HashMap<String, Object> mHashMap = new HashMap<String, Object>();
		
		mHashMap.put("errCode", resp.errCode);
		mHashMap.put("errStr", resp.errStr);
		mHashMap.put("type", resp.getType());
		mHashMap.put("openId", resp.openId);
		mHashMap.put("transaction", resp.transaction);
		if(resp instanceof PayResp){
				PayResp payResp = (PayResp) resp;
				// For payments, code repeats errCode.
				mHashMap.put("code", payResp.errCode);
				mHashMap.put("returnKey", payResp.returnKey);

			    mHashMap.put("errStr", payResp.errStr);

				mHashMap.put("type", "1");
					
				
			} else if(resp instanceof SendMessageToWX.Resp) {
				// 这里是分享回来的响应啦  
				mHashMap.put("type", "2");
			} else if(resp instanceof SendAuth.Resp) {
				SendAuth.Resp authResp = (SendAuth.Resp)resp;
				mHashMap.put("code", authResp.code);
				mHashMap.put("country", authResp.country);
				mHashMap.put("lang", authResp.lang);
				mHashMap.put("state", authResp.state);
				mHashMap.put("url",authResp.url);
				mHashMap.put("type", "3");
			} else if (resp instanceof WXLaunchMiniProgram.Resp){
				mHashMap.put("extMsg", ((WXLaunchMiniProgram.Resp) resp).extMsg);

				mHashMap.put("type", "4");
			}
		if(callBack != null){
			callBack.callBack(mHashMap);
		}
		}
	}
	/**
	 * True once share, pay or auth has run on this instance; last is never cleared.
	 */
	public boolean canHandleResponse() {
		return last != null;
	}
	/**
	 * beginRequest fires after a share is sent; callBack receives each map built in onResp.
	 */
	public interface WeiXinPayCallBack{
		public void beginRequest();
		public void callBack(HashMap<String, Object> hashMap);
	}

	private Map<?,?> last;

	/**
	 * Asks the current api whether the WeChat app is installed.
	 */
	public boolean getInstalled(){
		return api.isWXAppInstalled();
	}
}
