/*
 * Robolectric tests that drive the wallpaper engine as a host would and check its rendered frames
 * pixel by pixel. They cover the chosen background, the particles' drift direction, touch
 * repulsion, and the double tap that opens the settings through a splash screen. Settings go in
 * through the wallpaper's shared preferences, before the engine is made or between frames. The
 * helpers render a frame into a bitmap and count pixels that exactly match the particle colour or
 * a background colour.
 */
package com.zenrario.lwpallah;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zenrario.lwpallah.screens.SettingsActivityForDoubleTap;
import com.zenrario.lwpallah.screens.SplashActivityForDoubleTap;
import com.zenrario.lwpallah.utils.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static com.zenrario.lwpallah.TestSupport.app;
import static com.zenrario.lwpallah.TestSupport.nextStarted;
import static com.zenrario.lwpallah.TestSupport.wallpaperPrefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode makes drawing on a Canvas produce real pixels, which all the pixel counts
 * here need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {
    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;
    /**
     * A frame pixel counts as a particle only when it equals this centre pixel exactly. That is
     * why rotation is switched off in the tests that count particles.
     */
    private static final int PARTICLE = BitmapFactory.decodeResource(app().getResources(), R.drawable.particle_0).getPixel(16, 16);

    /**
     * The engine as the wallpaper host creates it, on a surface of WIDTH x HEIGHT.
     */
    private static LiveWallpaperService.LiveWallpaperEngine engine() {
        LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
        LiveWallpaperService.LiveWallpaperEngine engine = (LiveWallpaperService.LiveWallpaperEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        // The frame helper's bitmap has the same 480 x 800 size, so the engine draws to fill
        // exactly that bitmap.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        return engine;
    }

    private static int[] frame(LiveWallpaperService.LiveWallpaperEngine engine) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        // The engine keeps its particles between calls, and the tests rely on two calls giving two
        // successive frames.
        engine.draw(new Canvas(bitmap));
        int[] pixels = new int[WIDTH * HEIGHT];
        bitmap.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        return pixels;
    }

    private static int count(int[] pixels, int color) {
        int count = 0;
        for (int pixel : pixels) {
            count += pixel == color ? 1 : 0;
        }
        return count;
    }

    private static int backgroundColor(int index) {
        // The top-left pixel of the background picture. A frame counts as showing that background
        // when more than half of its pixels equal it.
        return BitmapFactory.decodeResource(app().getResources(), Image.getImageSRC(app(), index)).getPixel(0, 0);
    }

    /**
     * How many particle pixels of the first frame are particle pixels again shifted by dx, at best for
     * a shift of 1 to 8 pixels in the sign's direction.
     */
    private static int overlap(int[] first, int[] next, int sign) {
        int best = 0;
        for (int step = 1; step <= 8; step++) {
            int dx = sign * step;
            int same = 0;
            for (int y = 0; y < HEIGHT; y++) {
                // x runs only where both x and x+dx are on the surface. For dx = 3, x runs from 0
                // to 476; for dx = -3, from 3 to 479.
                for (int x = Math.max(0, -dx); x < Math.min(WIDTH, WIDTH - dx); x++) {
                    same += first[y * WIDTH + x] == PARTICLE && next[y * WIDTH + x + dx] == PARTICLE ? 1 : 0;
                }
            }
            // Keeping the best shift means the score does not depend on the exact speed, only on
            // it being 1 to 8 pixels per frame.
            best = Math.max(best, same);
        }
        return best;
    }

    @Test
    public void frameShowsTheChosenBackgroundAndParticlesMovingTheSetWay() {
        // Choices are stored as strings, as list preferences store them. commit() writes before
        // the engine reads them.
        wallpaperPrefs().edit().putString("prefs_background", "3").putString("prefs_direction", "3")
                .putBoolean("prefs_rotation", false).commit();
        LiveWallpaperService.LiveWallpaperEngine engine = engine();

        int[] first = frame(engine);
        assertTrue(count(first, backgroundColor(3)) > WIDTH * HEIGHT / 2);
        assertTrue(count(first, PARTICLE) > 0);
        // Direction "3" is to the right.
        int[] next = frame(engine);
        // When the particles moved right, more particle pixels line up after shifting right than
        // after shifting left.
        assertTrue(overlap(first, next, 1) > overlap(first, next, -1));

        // A changed setting is read again.
        wallpaperPrefs().edit().putString("prefs_background", "6").commit();
        // The same engine is reused, so it must pick up the changed preference by its next frame.
        assertTrue(count(frame(engine), backgroundColor(6)) > WIDTH * HEIGHT / 2);
    }

    private static void tap(LiveWallpaperService.LiveWallpaperEngine engine, long downTime, float x, float y) {
        engine.onTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, which makes each touch a short tap.
        engine.onTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void doubleTap(LiveWallpaperService.LiveWallpaperEngine engine) {
        long now = SystemClock.uptimeMillis();
        tap(engine, now, 200, 300);
        // The second tap begins 150 ms after the first, within the platform's default double-tap
        // timeout.
        tap(engine, now + 150, 200, 300);
    }

    @Test
    public void doubleTapOpensTheSettingsThroughTheSplashUnlessSwitchedOff() {
        LiveWallpaperService.LiveWallpaperEngine engine = engine();
        doubleTap(engine);

        Intent splash = nextStarted();
        assertEquals(SplashActivityForDoubleTap.class.getName(), splash.getComponent().getClassName());
        // A service has no task of its own, so the activity it starts needs NEW_TASK.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        SplashActivityForDoubleTap splashActivity = Robolectric.buildActivity(SplashActivityForDoubleTap.class, splash).setup().get();
        // Runs 3 s of main-looper time so that any delayed start posted by the splash fires.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent settings = nextStarted();
        assertEquals(SettingsActivityForDoubleTap.class.getName(), settings.getComponent().getClassName());
        assertTrue(splashActivity.isFinishing());
        Robolectric.buildActivity(SettingsActivityForDoubleTap.class, settings).setup();

        wallpaperPrefs().edit().putBoolean("prefs_double_tap", false).commit();
        // Runs a second of looper time so pending main-thread work is done before the next double
        // tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        doubleTap(engine);
        // nextStarted takes each intent off the list, so null means this double tap started
        // nothing.
        assertNull(nextStarted());
    }

    /**
     * Particle pixels of the frame within the radius of the point.
     */
    private static int particlesNear(int[] pixels, int px, int py, int radius) {
        int count = 0;
        // Scans a square around the point, clipped to the surface, and counts only pixels strictly
        // inside the circle.
        for (int y = Math.max(0, py - radius); y < Math.min(HEIGHT, py + radius); y++) {
            for (int x = Math.max(0, px - radius); x < Math.min(WIDTH, px + radius); x++) {
                count += (x - px) * (x - px) + (y - py) * (y - py) < radius * radius && pixels[y * WIDTH + x] == PARTICLE ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void touchPushesTheParticlesNearTheFingerAwayOnlyWhenResponseIsOn() {
        for (boolean response : new boolean[]{true, false}) {
            wallpaperPrefs().edit().putBoolean("prefs_response", response).putBoolean("prefs_rotation", false)
                    .putString("prefs_intensity", "60").commit();
            LiveWallpaperService.LiveWallpaperEngine engine = engine();
            int[] before = frame(engine);
            // A particle pixel in the middle half of the surface, away from the edges where new ones enter.
            int touched = HEIGHT / 4 * WIDTH;
            // The scan starts at row HEIGHT/4, x 0, and steps pixel by pixel through the rows
            // until it finds a particle pixel.
            while (before[touched] != PARTICLE) {
                touched++;
            }
            int x = touched % WIDTH;
            int y = touched / WIDTH;
            // Fails if the first particle below row 200 lies past row 600, outside the middle
            // half.
            assertTrue(y < HEIGHT * 3 / 4);

            // Only a down event is sent, so the push must show on the next frame without any move
            // or up.
            engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            // With response on, no particle pixel may remain within 40 px of the touch; with it
            // off, at least one must.
            assertEquals("response " + response, response, particlesNear(frame(engine), x, y, 40) == 0);
        }
    }
}
