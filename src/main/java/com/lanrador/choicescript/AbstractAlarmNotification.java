/*
 * Turns an alarm broadcast into a status-bar notification. onReceive reads the message text and a
 * fully qualified activity class name from the intent extras and loads that class by reflection.
 * It then posts a notification that reopens that activity when tapped. The sender must supply both
 * extras, because they are read without checks.
 */
package com.lanrador.choicescript;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lanrador.werewolves2.R;

public abstract class AbstractAlarmNotification extends BroadcastReceiver {
    private final String LOG_TAG = this.getClass().getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(LOG_TAG, "received broadcast");
        Bundle extras = intent.getExtras();
        String message = extras.getString("alarm_message");
        String originalActivityName = extras.getString("original_activity");

        Class<?> clazz;
        try {
            // If the named class cannot be loaded, the error is logged and rethrown unchecked, so
            // no notification is posted.
            clazz = Class.forName(originalActivityName);
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, "couldn't notify", e);
            throw new RuntimeException(e);
        }

        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE );
        Intent notificationIntent  = new Intent(context, clazz);
        // Request code 0 with a plain class intent gives every alarm the same PendingIntent
        // target, and FLAG_IMMUTABLE keeps whoever fires it from filling in the intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent , PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        Notification notification = mBuilder.build();
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 0 makes each new alarm replace the previous notification from this receiver
        // instead of stacking a second one.
        mNotificationManager.notify(0, notification);
        Log.v(LOG_TAG, "notified");
    }

}
