/*
 * Reads and writes the reminder hour and minute as two ints in one private preferences file; both
 * read back as 0 until set.
 */
package com.zenrario.lwpallah.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The time of day of the daily reminder.
 */
public class LocalData {

    private static final String PREFS_NAME = "LocalData";
    private static final String HOUR       = "hour";
    private static final String MIN        = "min";

    private SharedPreferences prefs;

    public LocalData(Context context) {
        // Every instance opens the same named file, so values written through one are seen by the
        // others.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int get_hour() {
        return prefs.getInt(HOUR, 0);
    }

    public void set_hour(int hour) {
        // apply() writes to disk in the background, but a get right after already returns the new
        // value.
        prefs.edit().putInt(HOUR, hour).apply();
    }

    public int get_min() {
        return prefs.getInt(MIN, 0);
    }

    public void set_min(int min) {
        prefs.edit().putInt(MIN, min).apply();
    }
}
