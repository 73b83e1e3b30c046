/*
 * Schedules one repeating daily broadcast at a chosen time, and posts a big-picture notification
 * that opens a given activity while raising the launcher badge count kept in AppsPrefs. The two
 * methods share no state. Both use request code 100, but one for a broadcast PendingIntent and one
 * for an activity PendingIntent, and these two kinds never match each other.
 */
package com.zenrario.lwpallah.utils;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.zenrario.lwpallah.R;
import com.zenrario.lwpallah.preferences.AppsPrefs;

import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Sets the daily alarm and posts the reminder and gift notifications.
 */
public class NotificationAndDailyGiftScheduler {

    private static final int    DAILY_REMINDER_REQUEST_CODE = 100;
    private static final int    NOTIFICATION_ID             = 1;
    private static final String CHANNEL_ID                  = "daily_reminder";

    /**
     * Sets one alarm that broadcasts to the receiver every day, first at the next hour:min. Setting
     * it again replaces it, since the PendingIntent is the same.
     */
    public static void setReminder(Context context, Class<?> cls, int hour, int min) {
        Calendar setCalendar = Calendar.getInstance();
        setCalendar.set(Calendar.HOUR_OF_DAY, hour);
        setCalendar.set(Calendar.MINUTE, min);
        setCalendar.set(Calendar.SECOND, 0);
        setCalendar.set(Calendar.MILLISECOND, 0);
        // The calendar is today at hour:min:00.000 in the device's time zone; for example, called
        // at 20:15 for 08:30 it is not after now, so the first alarm is tomorrow 08:30. A time
        // equal to now also moves to the next day.
        if (!setCalendar.after(Calendar.getInstance())) {
            setCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        Intent intent = new Intent(context, cls);
        // FLAG_IMMUTABLE keeps the receiving side from changing the intent; recent platform
        // versions require either it or the mutable flag.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, DAILY_REMINDER_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Repeating alarms are inexact from API 19 on, so the system may shift each delivery.
        // RTC_WAKEUP counts in wall-clock time and wakes the device.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, setCalendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Posts the notification with the background img_index as its picture; a tap opens the activity.
     * It also raises the launcher badge by one.
     */
    public static void showNotification(Context context, Class<?> cls, String title, String content, int index) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating one again with the same id leaves the user's
        // settings for it as they were, so it is created on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent notificationIntent = new Intent(context, cls);
        // NEW_TASK is needed because the context may not be an activity. CLEAR_TOP brings a
        // running instance forward and closes the activities above it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, DAILY_REMINDER_REQUEST_CODE,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The index is mapped to a drawable by Image.getImageSRC. The one decoded bitmap serves as
        // both the large icon and the expanded picture.
        Bitmap picture = BitmapFactory.decodeResource(context.getResources(), Image.getImageSRC(context, index));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(content)
                .setLargeIcon(picture)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // With a fixed id, each post replaces the previous notification rather than adding
        // another.
        notificationManager.notify(NOTIFICATION_ID, builder.build());

        // The count grows by one on every post, even when the post above replaced an unread
        // notification. So the badge can be higher than the number of notifications shown.
        int badgeCount = AppsPrefs.getShortcutBadgeCount(context) + 1;
        AppsPrefs.setShortcutBadgeCount(context, badgeCount);
        ShortcutBadger.applyCount(context, badgeCount);
    }
}
