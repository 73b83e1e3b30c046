/*
 * Follows the app from the launcher intent through every activity each screen starts in turn. Each
 * activity is built in Robolectric, its main-thread and background work is allowed to run, and it
 * is saved as a PNG. Along the way it presses the positive button of any alert dialog that is
 * showing, and taps the first cross-promo row wherever that list exists, since those actions move
 * the app on. It stops when a screen starts nothing, then renders one wallpaper frame.
 */
package com.zenrario.lwpallah;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a phone does, from the launcher icon: prints each screen it reaches and writes a
 * picture of it under target/, then one frame of the wallpaper. Not a test: it asserts nothing.
 * mvn -q test -Dtest=StartRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
    /**
     * Counts screens across calls to show. The same number goes into the printed line and the file
     * name.
     */
    private int screen;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Each screen that the app opens, until one opens none of its own.
        while (intent != null && intent.getComponent() != null) {
            // Only intents that name a component reach here. An intent without one, such as a
            // store link, ends the walk, since no class can be built from it. setup() takes the
            // activity through create, start, resume and becoming visible.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            settle();
            show(activity.getLocalClassName(), String.valueOf(activity.getTitle()), activity.getWindow().getDecorView());

            // Five seconds of main-looper time let delayed dialogs and timed starts fire.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                // The title is looked up by the AppCompat alert layout's id, so a support-library
                // alert dialog with a title is expected.
                TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
                show(activity.getLocalClassName() + " dialog", String.valueOf(title.getText()), dialog.getWindow().getDecorView());
                // button1 is the positive button, and pressing it may start the next screen.
                dialog.findViewById(android.R.id.button1).performClick();
                ShadowLooper.idleMainLooper();
            }
            RecyclerView rows = activity.findViewById(R.id.recyclerViewCrossPromo);
            if (rows != null) {
                // The offer wall: its first row, the app's own, leads on.
                rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnCrossPromoAd).performClick();
            }
            // Null when the screen started nothing, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }

        LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
        LiveWallpaperService.LiveWallpaperEngine engine = (LiveWallpaperService.LiveWallpaperEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        // The same 480 x 800 size as the bitmap drawn into below.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
        Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        engine.draw(new Canvas(frame));
        write("wallpaper", frame);
    }

    /**
     * Lets the feed's task and the pictures' loads finish.
     */
    private static void settle() throws InterruptedException {
        // Twenty rounds of draining the main looper and then sleeping 50 ms, about a second in
        // all. Results posted from other threads during a sleep run in the next round.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private void show(String name, String title, View view) throws Exception {
        System.out.println("Screen " + (++screen) + ": " + name + " \"" + title + "\"");
        // A view that has not been laid out has zero size. The minimum of 1 keeps createBitmap
        // from throwing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        write("screen-" + screen, bitmap);
    }

    private static void write(String name, Bitmap bitmap) throws Exception {
        // A relative path, so the file goes into target/ under the working directory, which must
        // already exist.
        String path = "target/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + path);
    }
}
