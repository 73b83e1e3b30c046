/*
 * Checks the daily alarm that SplashActivity schedules and what AlarmReceiver does each time it
 * fires. It unlocks premium backgrounds 2, 5 and 8, one per firing, each with a gift notification,
 * then counts days and posts a plain reminder every seventh day, raising the shortcut badge count
 * with each notification posted. A boot-completed broadcast only reschedules the alarm at the hour
 * and minute kept in LocalData. Tests fire the receiver directly or through the scheduled
 * PendingIntent and read the results from AppsPrefs and the shadow alarm and notification
 * managers.
 */
package com.zenrario.lwpallah.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenrario.lwpallah.R;
import com.zenrario.lwpallah.preferences.AppsPrefs;
import com.zenrario.lwpallah.screens.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

import static com.zenrario.lwpallah.TestSupport.app;
import static com.zenrario.lwpallah.TestSupport.wallpaperPrefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DailyReminderTest {
    private final Context context = app();
    /**
     * This intent for AlarmReceiver carries no action, which the receiver handles as a daily
     * firing, unlike the ACTION_BOOT_COMPLETED intent used in the last test.
     */
    private final Intent alarm = new Intent(context, AlarmReceiver.class);

    private ShadowAlarmManager.ScheduledAlarm scheduledAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Exactly one alarm must be scheduled, so scheduling it twice would fail here.
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Tests that call the receiver without launching the splash lock 2, 5 and 8 themselves, the
     * same set that a first launch locks.
     */
    private void lockPremiumBackgrounds() {
        for (int background : new int[]{2, 5, 8}) {
            AppsPrefs.setBckgrdState(context, background, false);
        }
    }

    @Test
    public void dailyAlarmSetByTheFirstLaunchGivesTheFirstGift() throws Exception {
        long launched = System.currentTimeMillis();
        Robolectric.buildActivity(SplashActivity.class).setup();

        ShadowAlarmManager.ScheduledAlarm daily = scheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, daily.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        // The first trigger must fall between a minute before launch and one day after it.
        assertTrue(daily.getTriggerAtMs() > launched - 60_000 && daily.getTriggerAtMs() <= launched + AlarmManager.INTERVAL_DAY);

        // Sending the alarm's PendingIntent delivers the broadcast, and idling the main looper
        // lets the receiver run before the asserts.
        daily.operation.send();
        ShadowLooper.idleMainLooper();

        // The first firing unlocks only background 2, the first of the three, while 5 stays
        // locked.
        assertTrue(AppsPrefs.isBckgrdAvailable(context, 2));
        assertFalse(AppsPrefs.isBckgrdAvailable(context, 5));
        Notification gift = notifications().get(0);
        assertEquals(context.getString(R.string.notification_title_gift), gift.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the gift notification opens SplashActivity.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(gift.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, AppsPrefs.getShortcutBadgeCount(context));
    }

    @Test
    public void threeGiftsThenAReminderEverySeventhDay() {
        lockPremiumBackgrounds();
        AlarmReceiver receiver = new AlarmReceiver();
        // Each of three firings unlocks the next of 2, 5 and 8 and posts a gift notification.
        for (int gift : new int[]{2, 5, 8}) {
            receiver.onReceive(context, alarm);
            assertTrue(AppsPrefs.isBckgrdAvailable(context, gift));
            assertEquals(context.getString(R.string.notification_title_gift),
                    notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        }
        // After three gifts no premium image is left locked, and the badge count is 3, one per
        // gift.
        assertEquals(0, AppsPrefs.getNumPremiumImgs(context));
        assertEquals(3, AppsPrefs.getShortcutBadgeCount(context));

        // Firings one to six after the gifts only count days and leave the badge at 3; the seventh
        // resets the count to 0, raises the badge to 4 and posts the plain notification_title
        // reminder.
        for (int day = 1; day <= 6; day++) {
            receiver.onReceive(context, alarm);
            assertEquals(day, AppsPrefs.getNumDaysForNotification(context));
        }
        assertEquals(3, AppsPrefs.getShortcutBadgeCount(context));
        receiver.onReceive(context, alarm);
        assertEquals(0, AppsPrefs.getNumDaysForNotification(context));
        assertEquals(4, AppsPrefs.getShortcutBadgeCount(context));
        assertEquals(context.getString(R.string.notification_title),
                notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void notificationSwitchedOffPostsNothingButTheGiftStays() {
        lockPremiumBackgrounds();
        // With prefs_notification off, a firing still unlocks background 2 but posts nothing and
        // leaves the badge at 0.
        wallpaperPrefs().edit().putBoolean("prefs_notification", false).commit();

        new AlarmReceiver().onReceive(context, alarm);

        assertTrue(AppsPrefs.isBckgrdAvailable(context, 2));
        assertTrue(notifications().isEmpty());
        assertEquals(0, AppsPrefs.getShortcutBadgeCount(context));
    }

    @Test
    public void bootOnlySetsTheAlarmAgainAtTheKeptTime() {
        lockPremiumBackgrounds();
        LocalData localData = new LocalData(context);
        // The time 7:30 is kept in LocalData before the boot broadcast, so the rescheduled trigger
        // can be checked against it.
        localData.set_hour(7);
        localData.set_min(30);

        new AlarmReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(scheduledAlarm().getTriggerAtMs());
        assertEquals(7, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, trigger.get(Calendar.MINUTE));
        // The trigger is the next 7:30 that is still ahead of now, and the boot broadcast leaves
        // all three premium backgrounds locked and posts nothing.
        assertTrue(trigger.getTimeInMillis() > System.currentTimeMillis());
        assertFalse(AppsPrefs.isBckgrdAvailable(context, 2));
        assertEquals(3, AppsPrefs.getNumPremiumImgs(context));
        assertTrue(notifications().isEmpty());
    }
}
