/*
 * Runs a background thread that, about once a second, checks whether this app's process is in the
 * foreground and calls cancelNotification when it is and showNotification when it is not.
 * onStartCommand fills in the ActivityManager and package name that isAppOnForeground reads, so
 * that check needs the service to have been started first. The loop ends when stopNotification
 * sets isStop, which is tested before each one-second sleep.
 */
package com.hp.eos.android.deamon;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public class BackgroundIconService extends Service {
	private ActivityManager activityManager;
	private String packageName;
	private boolean isStop;

	/**
	 * True only when some running process has exactly the package name and foreground importance;
	 * a null process list counts as not in the foreground.
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return false;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	public void showNotification() {
		int resId = getResources().getIdentifier("icon", "drawable",
				getPackageName());

		Notification notification = new Notification(resId, "",
				System.currentTimeMillis());
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
	}

	public void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The id passed to cancel is the resource id of the app_name string, so it matches only a
		// notification that was posted under that same id.
		int resId = getResources().getIdentifier("app_name", "string",
				getPackageName());
		notificationManager.cancel(resId);
	}

	public void stopNotification() {
		isStop = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/**
		 * 处理流程: while { 等待一段时间 如果app不可见,显示图标 如果app可见,取消图标 }
		 */

		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		packageName = getPackageName();

		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						// After stopNotification the thread can still finish at most one more
						// sleep and check before it sees the flag.
						if (isStop) {
							break;
						}

						Thread.sleep(1000);
						if (isAppOnForeground()) {
							cancelNotification();
						} else {
							showNotification();
						}

					}
				} catch (Exception e) {
					// Any exception, including an interrupt during the sleep, ends the loop for
					// good.
					e.printStackTrace();
				}

			}
		};

		t.start();

		return super.onStartCommand(intent, flags, startId);
	}
}
