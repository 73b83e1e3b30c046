package com.zenrario.lwpallah.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own flags and counters, kept apart from the wallpaper's settings in "LiveWallpaperPrefs".
 */
public class AppsPrefs {

    /**
     * A separate file from "LiveWallpaperPrefs".
     */
    private static final String PREFS_NAME = "AppsPrefs";

    private static final String RATING              = "rating";
    private static final String SHORTCUT_BADGE      = "shortcut_badge_count";
    /**
     * The background index is appended, e.g. index 4 is "background_available_4".
     */
    private static final String BACKGROUND_STATE    = "background_available_";
    private static final String GDPR                = "gdpr";
    private static final String FTUE                = "ftue";
    private static final String NUM_PREMIUM_IMGS    = "num_premium_imgs";
    private static final String NUM_DAYS            = "num_days_for_notification";

    /**
     * The backgrounds that the first launch locks and that the daily gift hands out again.
     */
    private static final int PREMIUM_IMGS_AT_FIRST = 3;

    /**
     * apply() updates the in-memory values at once and writes to disk later, so a get right after
     * a set already sees the new value.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 0 until the user has rated the app.
     */
    public static int getRating(Context context) {
        return prefs(context).getInt(RATING, 0);
    }

    public static void setRating(Context context, int rating) {
        prefs(context).edit().putInt(RATING, rating).apply();
    }

    public static int getShortcutBadgeCount(Context context) {
        return prefs(context).getInt(SHORTCUT_BADGE, 0);
    }

    public static void setShortcutBadgeCount(Context context, int count) {
        prefs(context).edit().putInt(SHORTCUT_BADGE, count).apply();
    }

    /**
     * Every background is available until it is locked.
     */
    public static boolean isBckgrdAvailable(Context context, int index) {
        return prefs(context).getBoolean(BACKGROUND_STATE + index, true);
    }

    public static void setBckgrdState(Context context, int index, boolean available) {
        prefs(context).edit().putBoolean(BACKGROUND_STATE + index, available).apply();
    }

    /**
     * True until the user has given the consent.
     */
    public static boolean isGDPR(Context context) {
        // True means the consent is still missing; setGDPR stores false.
        return prefs(context).getBoolean(GDPR, true);
    }

    public static void setGDPR(Context context) {
        // Only ever stores false; nothing here sets it back.
        prefs(context).edit().putBoolean(GDPR, false).apply();
    }

    /**
     * True until the first launch's setup has run.
     */
    public static boolean isFTUE(Context context) {
        return prefs(context).getBoolean(FTUE, true);
    }

    public static void setFTUE(Context context) {
        prefs(context).edit().putBoolean(FTUE, false).apply();
    }

    public static int getNumPremiumImgs(Context context) {
        // 3 until something stores a count.
        return prefs(context).getInt(NUM_PREMIUM_IMGS, PREMIUM_IMGS_AT_FIRST);
    }

    public static void setNumPremiumImgs(Context context, int count) {
        prefs(context).edit().putInt(NUM_PREMIUM_IMGS, count).apply();
    }

    public static int getNumDaysForNotification(Context context) {
        // 0 until something stores a count.
        return prefs(context).getInt(NUM_DAYS, 0);
    }

    public static void setNumDaysForNotification(Context context, int days) {
        prefs(context).edit().putInt(NUM_DAYS, days).apply();
    }
}
