/*
 * Lets the page schedule a notification. It builds a broadcast intent for AlarmNotification that
 * carries the message and the calling activity's class name, and sets a wake-up alarm for that
 * many seconds from now.
 */
package com.lanrador.choicescript;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.lanrador.werewolves2.AlarmNotification;

public class NotificationBridge {
    private final Context context;

    public NotificationBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void scheduleNotification(String message, long delaySeconds) {
        Intent intent = new Intent(context, AlarmNotification.class);
        intent.putExtra("alarm_message", message);
        intent.putExtra("original_activity", context.getClass().getName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so a new schedule
        // replaces the earlier alarm and its message.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Seconds become wall-clock milliseconds: a delay of 3600 gives now plus 3,600,000.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000, alarm);
    }
}
