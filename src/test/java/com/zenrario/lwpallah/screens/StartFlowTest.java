/*
 * Drives the app's start flow under Robolectric, from the launcher intent through the splash
 * screen, the consent dialog, the cross-promotion offer wall and the main background list. Each
 * test starts activities directly or through launch(), advances the main looper so delayed work
 * runs, then checks the activity started next and the values AppsPrefs keeps. Where a branch
 * depends on stored state, such as consent already given or a background locked, the test sets
 * that AppsPrefs value before launching.
 */
package com.zenrario.lwpallah.screens;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.zenrario.lwpallah.LiveWallpaperService;
import com.zenrario.lwpallah.R;
import com.zenrario.lwpallah.preferences.AppsPrefs;
import com.zenrario.lwpallah.utils.CrossPromoAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.zenrario.lwpallah.TestSupport.app;
import static com.zenrario.lwpallah.TestSupport.nextStarted;
import static com.zenrario.lwpallah.TestSupport.waitUntil;
import static com.zenrario.lwpallah.TestSupport.wallpaperPrefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    private final Context context = app();

    /**
     * Taps the launcher icon: starts the manifest's MAIN/LAUNCHER activity.
     */
    private SplashActivity launch() {
        // Resolving the launcher intent through the package manager, and checking that it names
        // SplashActivity, ties these tests to the manifest's launcher entry rather than to a
        // hand-built intent.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    @Test
    public void firstLaunchAsksForConsentAfterTheDelayThenOpensTheOfferWall() {
        SplashActivity splash = launch();
        // Four seconds after launch the consent dialog must not be shown yet, and one more second
        // must bring it, so its delay lies between four and five seconds.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(splash.getSupportFragmentManager().findFragmentByTag("GDPR_Dialog"));

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        DialogFragment consent = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("GDPR_Dialog");
        // The dialog cannot be dismissed with back or an outside touch, so pressing a button is
        // the only way past it.
        assertFalse(consent.isCancelable());
        ((AlertDialog) consent.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the work posted by the click run before the asserts.
        ShadowLooper.idleMainLooper();

        // After the positive button the test expects AppsPrefs.isGDPR to read false, the offer
        // wall to be started next and the splash to finish.
        assertFalse(AppsPrefs.isGDPR(context));
        assertEquals(CrossPromoOfferWallActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineWithConsentGivenGoesStraightToTheMainScreen() {
        // Consent is stored beforehand and the active network is removed, so the flow skips both
        // the dialog and the offer wall.
        AppsPrefs.setGDPR(context);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        SplashActivity splash = launch();
        // Five seconds covers the same delay as in the consent test, but here it must lead to
        // MainActivity with no dialog.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertNull(splash.getSupportFragmentManager().findFragmentByTag("GDPR_Dialog"));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void firstLaunchLocksBackgroundsTwoFiveAndEightOnlyOnce() {
        launch();
        // A first launch leaves every background from 0 to 9 available except 2, 5 and 8.
        for (int i = 0; i < 10; i++) {
            assertEquals("background " + i, i != 2 && i != 5 && i != 8, AppsPrefs.isBckgrdAvailable(context, i));
        }

        // Unlocking 2 and launching again checks that the locking happens once: a second launch
        // does not lock it back.
        AppsPrefs.setBckgrdState(context, 2, true);
        launch();
        assertTrue(AppsPrefs.isBckgrdAvailable(context, 2));
    }

    @Test
    public void offerWallShowsTheFeedWithoutTheAppItselfAndOpensTheChosenRow() throws Exception {
        CrossPromoOfferWallActivity wall = Robolectric.buildActivity(CrossPromoOfferWallActivity.class).setup().get();
        RecyclerView rows = wall.findViewById(R.id.recyclerViewCrossPromo);
        // The feed is read off the main thread, so the test polls until row 1 is bound before
        // touching the adapter.
        waitUntil(() -> rows.findViewHolderForAdapterPosition(1) != null);

        // The app's own row and four of the feed's five ads: the one for this app is left out.
        assertEquals(5, rows.getAdapter().getItemCount());
        // Row 1 is the first feed ad, and its button opens a market: URI for that ad's package.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnCrossPromoAd).performClick();
        assertEquals("market://details?id=com.example.oceanwaves", nextStarted().getDataString());

        // Row 0 is the app's own row; its button leads to MainActivity and finishes the wall.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnCrossPromoAd).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(wall.isFinishing());
    }

    @Test
    public void feedThatCannotBeReadGivesAnEmptyList() throws Exception {
        List<List<CrossPromoAd>> result = new ArrayList<>();
        // ParseXmlAsync takes a feed address and a callback; an address that cannot be read must
        // still call back once, with an empty list rather than no result.
        new PreferencesFragment.ParseXmlAsync("file:stubs/cross_promo/missing.xml", result::add).execute();
        waitUntil(() -> !result.isEmpty());
        assertTrue(result.get(0).isEmpty());
    }

    @Test
    public void mainScreenTapPreviewsAnUnlockedBackgroundAndRefusesALockedOne() {
        // Background 5 is locked here explicitly, without relying on any first-launch setup.
        AppsPrefs.setBckgrdState(context, 5, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = main.findViewById(R.id.recyclerViewImages);
        // Five rows hold ten backgrounds, and the asserts fit two per row with the right image of
        // row r being background 2r+1: row 1 gives 3, and row 2 gives 5, the locked one.
        assertEquals(5, rows.getAdapter().getItemCount());

        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imgRight).performClick();
        // Tapping an unlocked background stores its index as a string under prefs_background and
        // opens the system live-wallpaper preview for LiveWallpaperService.
        assertEquals("3", wallpaperPrefs().getString("prefs_background", null));
        Intent preview = nextStarted();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.getAction());
        assertEquals(new ComponentName(context, LiveWallpaperService.class),
                preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // Tapping the locked background leaves prefs_background at 3, starts nothing and shows the
        // bckgrd_locked toast.
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imgRight).performClick();
        assertEquals("3", wallpaperPrefs().getString("prefs_background", null));
        assertNull(nextStarted());
        assertEquals(context.getString(R.string.bckgrd_locked), ShadowToast.getTextOfLatestToast());
    }
}
