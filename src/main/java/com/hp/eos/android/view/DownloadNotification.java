/*
 * Shows an ongoing download-progress notification. Its icon, layout, progress bar and notification
 * id are resolved by resource name from the host package, so the app must provide drawable "icon",
 * layout "eos_notification_download_view", id "notification_download_view_progressbar" and string
 * "app_name". notifyDownload rebuilds the view for each progress value and reposts it under the
 * same id, and cancal removes it.
 */
package com.hp.eos.android.view;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class DownloadNotification {
	private Context context;
	private Notification notification;
	private Class<? extends Activity> display;
	private NotificationManager notificationManager;
	
	public DownloadNotification(final Context context , Class<? extends Activity> display) {
		super();
		this.context = context;
		this.display = display;
		notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		int iconsize = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
		notification = new Notification(iconsize, 
				"", System.currentTimeMillis());
		
	}
	
	public void notifyDownload(int pr){
		
		// A fresh RemoteViews is built on every call. The bar's maximum is 100, so pr is read as a
		// percentage from 0 to 100.
		notification.contentView = new RemoteViews(context.getPackageName(), 
				context.getResources().getIdentifier("eos_notification_download_view", "layout", context.getPackageName()));
		notification.contentView.setProgressBar(context.getResources().getIdentifier("notification_download_view_progressbar", "id", context.getPackageName()), 100, pr, false);
		Intent intent = new Intent(context, display);
		
		// The resource id of the app_name string serves as the request code here and as the
		// notification id in notify and cancal. All three must match for an update to replace the
		// existing notification.
		PendingIntent pi = PendingIntent.getActivity(context, context.getResources().getIdentifier("app_name", "string", context.getPackageName()), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pi;
		// An ongoing notification cannot be dismissed by the user and stays until cancal removes
		// it.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// 再次开始Notification
		notificationManager.notify(context.getResources().getIdentifier("app_name", "string", context.getPackageName()), notification);
		
	}
	
	public void cancal(){
		notificationManager.cancel(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
	} 

}
