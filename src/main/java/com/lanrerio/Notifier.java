/*
 * Posts a notification for each incoming CMessage. init must run first: it keeps the application
 * context and the notification manager. On Android O and later it also creates a channel named
 * after the package, which onNewMsg then posts on.
 */
package com.lanrerio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.lanrerio.bean.CMessage;

/**
 * Shows each new pushed message as a notification that opens the app.
 */
public class Notifier {
    private Context context;
    private NotificationManager manager;
    /**
     * Counter for notification ids; each message gets the next id, so earlier notifications are
     * not replaced.
     */
    private int lastId = 0;

    public Notifier init(Context context) {
        this.context = context.getApplicationContext();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(context.getPackageName(),
                    context.getPackageName() + "name", NotificationManager.IMPORTANCE_DEFAULT));
        }
        return this;
    }

    public void onNewMsg(CMessage message) {
        // Tapping opens the app's launcher activity; Android 12 and later require a mutability
        // flag such as FLAG_IMMUTABLE on pending intents.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The small icon is looked up by name among the drawables at run time, and the
        // notification disappears when tapped.
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, context.getPackageName())
                : new Notification.Builder(context))
                .setSmallIcon(context.getResources().getIdentifier("icon_push", "drawable", context.getPackageName()))
                .setContentTitle(message.getTitle())
                .setContentText(message.getContent())
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        manager.notify(++lastId, notification);
    }
}
