/*
 * Receives three kinds of broadcast: a scheduled local notification firing, a tap on a
 * notification this class posted, and device boot. A firing intent is shown as a system
 * notification, and its stored record is removed through
 * LUA_LocalNotificationService.deleteNotice. The notification's tap intent is a broadcast back to
 * this receiver that carries the same "body" extra. On a tap with a live activity, the task is
 * brought forward and a PushNotificationEvent with that body is dispatched to every registered
 * GlobalSandbox on a background thread. With no live activity, the app is brought up instead.
 */
package com.hp.eos.android.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.event.notification.PushNotificationEvent;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.OSUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Value of the "sound_str" extra that selects the system default sound; any other value,
	 * including a missing extra, makes the notification silent.
	 */
	public static final String DefaultSound = "DefaultSound";

	private static String TAG = "AlarmReceiver";
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The notification is shown before its record is deleted by the "id" extra.
		if (intent != null && "com.eos.LocalNotificationService".equals(intent.getAction())) {
			showNotify(context, intent);

			LUA_LocalNotificationService.deleteNotice(context, intent.getStringExtra("id"));
		}
		// This is the action built in showNotify for the notification's content intent.
		if (intent != null && "com.eos.click.LocalNotificationService".equals(intent.getAction())) {
			final Activity activity = CAPManager.getCurrentActivity();
			
			if (activity != null && !activity.isFinishing()) {
				try {
					// The task is moved to the front only when the current activity is not its
					// task root; any exception is printed and event dispatch still runs.
					if(!CAPManager.getCurrentActivity().isTaskRoot()){
						ActivityManager am = (ActivityManager)(activity.getApplicationContext().getSystemService(Activity.ACTIVITY_SERVICE));
						am.moveTaskToFront(activity.getTaskId(), 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Each non-null sandbox gets the raw body stored under "notification_data" before
				// the event reaches it. The event itself gets String.valueOf(body), so a missing
				// body arrives as the text "null".
				new Thread() {
					public void run() {
						String body = intent.getStringExtra("body");
						PushNotificationEvent event = new PushNotificationEvent(String.valueOf(body));
	
						Iterator<Map.Entry<Integer, ArrayList<GlobalSandbox>>> it = CAPManager.ALL_GLOBALSANDBOX.entrySet()
		                    .iterator();
		
		                while (it.hasNext()) {
		                    Map.Entry<Integer, ArrayList<GlobalSandbox>> pairs = it.next();
		                    for (GlobalSandbox value : pairs.getValue()) {
		                   		if (value != null) {
		                        value.put("notification_data", body);
	
		                        value.dispatchEvent(event);
		                    	}
		                    }
		                }
		            }
				}.start();
				
			} else {
				// Nothing is done when the app is already in the foreground. Otherwise the launch
				// intent is started only if OSUtils.setTopApp fails. FLAG_ACTIVITY_NEW_TASK is
				// needed because a receiver context is not an activity.
				if (!OSUtils.isRunningForeground(context)) {
					if (!OSUtils.setTopApp(context)) {
				        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				        i.putExtra("body", intent.getSerializableExtra("body"));
				        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        context.startActivity(i);
					}
				}
			}
		}
		
		if (intent != null && "android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
			LUA_LocalNotificationService.noticeNew(context);
		}
		
	}

	/**
	 * Builds the notification from the "title", "action" and "sound_str" extras; "body" is copied
	 * onto the click intent so a tap can forward it.
	 */
	private void showNotify(Context context, Intent intent) {
		Intent i = new Intent("com.eos.click.LocalNotificationService");
		i.setClass(context, AlarmReceiver.class);
		i.putExtra("body", intent.getSerializableExtra("body"));
		// PendingIntents that differ only in request code are distinct, so a random code from 0 to
		// 9999 usually keeps each notification's body separate.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) (Math.random() * 10000), i, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification.Builder mBuilder;
		// From API 26 the builder needs a channel id; the package name is used, matching the
		// channel created below.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			mBuilder = new Notification.Builder(context,context.getPackageName());
		}else{
			mBuilder = new Notification.Builder(context);
		}
		// The icon is looked up by the resource name "icon_push"; getIdentifier yields 0 when no
		// such drawable exists.
		mBuilder.setSmallIcon(context.getResources().getIdentifier("icon_push", "drawable", context.getPackageName()))
				.setTicker(intent.getStringExtra("title"))
				.setContentIntent(pendingIntent)
				.setVibrate(new long[] { 0, 50, 100, 150 })
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("action"));

		Notification notice = null;
		if (DefaultSound.equals(intent.getStringExtra("sound_str"))) {
			
			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
			notice =  mBuilder.build();
		} else {
			
			notice = mBuilder.build();
			notice.sound  = Uri.EMPTY;
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Assigning the field replaces all flags set by build() with FLAG_AUTO_CANCEL alone, so a
		// tap dismisses the notification.
		notice.flags = Notification.FLAG_AUTO_CANCEL;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// The channel id equals the builder's id; the platform allows creating an existing
			// channel again on every notification.
			NotificationChannel notificationChannel = new NotificationChannel(context.getPackageName(),context.getPackageName()+"name", NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// A random id from 0 to 99999 usually stops a new notification from replacing an earlier
		// one.
		notificationManager.notify((int) (Math.random() * 100000), notice);
	}
}
