/*
 * Handles the daily reminder alarm and the boot broadcast. On boot it only reschedules the alarm
 * from the stored hour and minute. On an alarm it either unlocks one locked background while
 * premium images remain, or advances a seven-step day counter. It shows a notification when the
 * chosen path asks for one and the user's notification switch allows it.
 */
package com.zenrario.lwpallah.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenrario.lwpallah.R;
import com.zenrario.lwpallah.preferences.AppsPrefs;
import com.zenrario.lwpallah.screens.SplashActivity;

public class AlarmReceiver extends BroadcastReceiver {
    String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String title, message;
        int index = 0;
        int numOfImgIndex = -1;
        boolean foundUnlockImage = false;
        boolean showNotification = false;

        // Any intent that is not boot completed, including one with no action, falls through to
        // the alarm handling below.
        if (intent.getAction() != null) {
            if (context != null) {
                if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
                    // receive boot completed event of phone if any has been fired
                    LocalData localData = new LocalData(context);
                    // The receiver reschedules itself as the alarm target, then returns so a
                    // reboot never counts as a day or unlocks an image.
                    NotificationAndDailyGiftScheduler.setReminder(context, AlarmReceiver.class, localData.get_hour(), localData.get_min());
                    return;
                }
            }
        }

        title = context.getResources().getString(R.string.notification_title);
        message = context.getResources().getString(R.string.notification_message);

        int numPremiumImgs = AppsPrefs.getNumPremiumImgs(context);
        if (numPremiumImgs > 0) {
            title = context.getResources().getString(R.string.notification_title_gift);
            message = context.getResources().getString(R.string.notification_message_gift);
            // With 7.0 unlockable of 10, the gap rounds 7/3 to 2 and the loop runs i = 1..6,
            // testing indexes 2, 5, 8, 11, 14 and 17. Only 2, 5 and 8 pass the bound of 10, so the
            // first locked one of those is unlocked.
            float numImgsUnlock = 10 * 0.7f;
            int numImgsBetweenUnlock = Math.round(numImgsUnlock / (10 - numImgsUnlock));
            int unlockImageCountMax = (int)(Math.floor(numImgsUnlock));
            for(int i = 1; i < unlockImageCountMax; i++) {
                numOfImgIndex = (i*(numImgsBetweenUnlock+1))-1;
                if(numOfImgIndex < 10 && !AppsPrefs.isBckgrdAvailable(context, numOfImgIndex)) {
                    foundUnlockImage = true;
                    break;
                }
            }
            // If indexes 2, 5 and 8 are all available already, nothing is unlocked, the premium
            // count stays the same and no notification is shown.
            if(foundUnlockImage) {
                AppsPrefs.setBckgrdState(context, numOfImgIndex, true);
                AppsPrefs.setNumPremiumImgs(context, AppsPrefs.getNumPremiumImgs(context) - 1);
                index = numOfImgIndex;
                showNotification = true;
            }
        } else {
            int pref_num_of_days = AppsPrefs.getNumDaysForNotification(context);
            // the day counter wraps back to 0 after reaching 6
            if(pref_num_of_days >= 6) {
                pref_num_of_days = -1;
            }
            pref_num_of_days++;
            AppsPrefs.setNumDaysForNotification(context, pref_num_of_days);
            // Only the step that lands on 0 notifies, so with no premium images left a
            // notification comes once every seven alarms.
            showNotification = pref_num_of_days == 0;
        }

        SharedPreferences prefs = context.getSharedPreferences("LiveWallpaperPrefs", Context.MODE_PRIVATE);
        // The switch counts as on when it has never been set.
        boolean checkBoxNotification = prefs.getBoolean("prefs_notification", true);
        if(checkBoxNotification && showNotification) {
            NotificationAndDailyGiftScheduler.showNotification(context, SplashActivity.class, title, message, index);
        }
    }
}
