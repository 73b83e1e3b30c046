package com.zenrario.lwpallah;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app, its wallpaper settings, the screens it starts, and waiting for its
 * background tasks.
 */
public final class TestSupport {

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences wallpaperPrefs() {
        return app().getSharedPreferences("LiveWallpaperPrefs", Context.MODE_PRIVATE);
    }

    /**
     * The newest screen that the app started, taken off the list.
     */
    public static Intent nextStarted() {
        // Null once no started screen is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Runs the main thread until the condition holds, while background tasks run on their threads.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s, before the assert below fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            // Sleeping gives background threads time; idling alone runs only work posted to the
            // main thread.
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The first view of that class in the tree, or null.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first in child order, with the view itself checked before its children.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
