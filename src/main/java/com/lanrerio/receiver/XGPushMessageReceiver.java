/*
 * Handles push SDK callbacks for registration, unregistration, tags, notifications and
 * pass-through messages, mostly by building a success or failure text and logging it through CLog.
 * A successful registration has the XGService instance for the context bind the token. A
 * pass-through message whose custom JSON holds an intent URI with path /notify_detail and a
 * non-blank action query parameter has that action stored in the last global sandbox as
 * notification_data and dispatched as a PushNotificationEvent on a background thread.
 * broadcastMessage creates a Notifier on first use and hands it each message.
 */
package com.lanrerio.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.android.event.notification.PushNotificationEvent;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.lanrerio.Notifier;
import com.lanrerio.XGService;
import com.lanrerio.bean.CMessage;
import com.lanrerio.utils.CLog;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class XGPushMessageReceiver extends XGPushBaseReceiver {
	public static final String LogTag = "TPushReceiver";

	/**
	 * Null until the first broadcastMessage call creates it; later calls reuse the same Notifier.
	 */
	public Notifier notifier;
	private Intent intent=new Intent("com.hp.marykay.MaryKayActivity");

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult notifiShowedRlt) {
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		if (context == null) {
			return;
		}
		String text = "";
		// Any code other than SUCCESS is treated as failure, and the code is appended to the
		// logged text.
		if (errorCode == XGPushBaseReceiver.SUCCESS) {
			text = "反注册成功";
		} else {
			text = "反注册失败" + errorCode;
		}
		CLog.d(LogTag, text);
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == XGPushBaseReceiver.SUCCESS) {
			text = "\"" + tagName + "\"设置成功";
		} else {
			text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
		}
		CLog.d(LogTag, text);

	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == XGPushBaseReceiver.SUCCESS) {
			text = "\"" + tagName + "\"删除成功";
		} else {
			text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
		}
		CLog.d(LogTag, text);

	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
		CLog.d("LC","+++++++++++++++ 通知被点击 跳转到指定页面。");
		
		//清除所有通知
		NotificationManager nm =(NotificationManager)  context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The app's notifications are cancelled before the action type is checked, so clicks and
		// deletions both clear the tray.
		nm.cancelAll();
		if (context == null || message == null) {
			return;
		}
		String text = "";
		// Action types other than clicked or deleted leave text empty, so an empty line is logged.
		if (message.getActionType() == XGPushClickedResult.NOTIFACTION_CLICKED_TYPE) {
			text = "通知被打开 :" + message;
		} else if ((message.getActionType() == XGPushClickedResult.NOTIFACTION_DELETED_TYPE)) {
			text = "通知被清除 :" + message;
		}

		CLog.d(LogTag, text);
	}

	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		if (errorCode == XGPushBaseReceiver.SUCCESS) {
			text = message + "注册成功";
			
			String deviceid=message.getToken();  //设备token
		    // Only the success branch binds the token, through the instance XGService.getInstance
		    // returns for this context.
		    XGService xGService=XGService.getInstance(context);
	        xGService.bindToken();

		} else {
			text = message + "注册失败错误码：" + errorCode;
		}
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		String text = "收到消息:" + message.toString();

		// Set for any /notify_detail intent, even one with a blank action; while it stays false
		// the message is logged as a plain pass-through.
		boolean isMatch = false;
		// 获取自定义key-value
		String customContent = message.getCustomContent();
		if (customContent != null && customContent.length() != 0) {
			try {
				CLog.d(LogTag,"content："+customContent);
				JSONObject obj = new JSONObject(customContent);

				// For example, an intent whose path is /notify_detail and whose query is
				// action=open yields the action open; any other path leaves the message unmatched.
				if(obj.has("intent")){
					Uri uriFromJson = Uri.parse(obj.getString("intent"));
					if(uriFromJson!=null){
						String path=uriFromJson.getPath();
						if(StringUtils.isNotBlank(path) && path.equals("/notify_detail")){
							final String action=uriFromJson.getQueryParameter("action");
							if(StringUtils.isNotBlank(action)){
								//派发通知事件
								ThreadPool.executeBack(new Runnable() {
									@Override
									public void run() {
										if(CAPManager.getLastGlobalSandbox()!=null) {
											// The action is stored before the event is dispatched,
											// so handlers can already read notification_data.
											CAPManager.getLastGlobalSandbox().put("notification_data",action);
											PushNotificationEvent newMsgContentEvent=new PushNotificationEvent(action);
											CAPManager.getLastGlobalSandbox().dispatchEvent(newMsgContentEvent);
										}
									}
								});
							}
							isMatch=true;
						}
					}
				}

			} catch (Exception e) {
				// Bad JSON or an unreadable intent leaves isMatch false, so the message still
				// reaches the pass-through log.
				e.printStackTrace();
			}
		}
		if(!isMatch){
			CLog.d(LogTag, "++++++++++++++++透传消息");
			CLog.d(LogTag, text);
		}
	}

	private void show(Context context, String text) {
	}


	/**
	 * 广播数据
	 * @param mMessage 消息对象
	 */
	public void broadcastMessage(CMessage mMessage,Context context) {
		if (notifier == null) {
			notifier = new Notifier().init(context);
		}
		notifier.onNewMsg(mMessage);
	}
}
