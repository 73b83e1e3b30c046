/*
 * Robolectric tests of the settings screen, driven through the preference list as a user would.
 * Each test taps entries by key and answers the dialogs they open. It then checks the stored
 * wallpaper preferences, AppsPrefs, the started intents and the toasts. Ads is used only through
 * static calls, so the tests set up the interstitial and drive its action counter by hand. The
 * looper is idled after each tap so that posted work runs before the checks. Two tests cover the
 * cross-promo feed, which loads on AsyncTask's serial executor.
 */
package com.zenrario.lwpallah.screens;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrario.lwpallah.R;
import com.zenrario.lwpallah.ads.Ads;
import com.zenrario.lwpallah.preferences.AppsPrefs;
import com.zenrario.lwpallah.utils.BackgroundsListAdapter;
import com.zenrario.lwpallah.utils.CrossPromoAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.zenrario.lwpallah.TestSupport.app;
import static com.zenrario.lwpallah.TestSupport.find;
import static com.zenrario.lwpallah.TestSupport.nextStarted;
import static com.zenrario.lwpallah.TestSupport.waitUntil;
import static com.zenrario.lwpallah.TestSupport.wallpaperPrefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = app();

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static PreferenceFragment fragment(Activity settings) {
        // The preferences are a platform PreferenceFragment in the frame container. They are
        // reached through getFragmentManager, while the dialogs use the support manager.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.frame_layout_preferences_container);
    }

    /**
     * Taps the entry as the list shows it; fails when it is not shown.
     */
    private static void tap(Activity settings, String key) {
        PreferenceScreen screen = fragment(settings).getPreferenceScreen();
        // The root adapter lists only the entries that are shown, including those inside
        // categories. A removed preference is not found, and the test fails.
        ListAdapter entries = screen.getRootAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i) instanceof Preference && key.equals(((Preference) entries.getItem(i)).getKey())) {
                // onItemClick at the adapter position acts like a tap on that row, opening the
                // entry's dialog or running its click handler.
                screen.onItemClick(null, null, i, 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail(key + " is not shown");
    }

    private static AlertDialog dialog(AppCompatActivity settings, String tag) {
        // Dialog fragments are looked up by tag in the support manager. The cast expects each of
        // them to show a support AlertDialog.
        return (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listSettingIsStoredShownAndFollowedByAnInterstitial() {
        SettingsActivity settings = open();
        Ads.createInterstitialAd(context);
        tap(settings, "prefs_direction");
        Ads.decrementAdCounter();
        // Together with the actions the screen counts by itself, these two decrements bring the
        // counter to the point where the next setting change finds an interstitial available.
        Ads.decrementAdCounter();

        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        // Idling runs the handlers of the click on entry 1 of the list dialog above. A list
        // preference shows a platform AlertDialog, not a support one.
        ShadowLooper.idleMainLooper();

        assertEquals("1", wallpaperPrefs().getString("prefs_direction", null));
        assertEquals("Up", fragment(settings).findPreference("prefs_direction").getSummary());
        View loadingScreen = settings.findViewById(R.id.preferencesLoadingScreen);
        // While the interstitial is pending, the loading screen covers the settings.
        assertEquals(View.VISIBLE, loadingScreen.getVisibility());
        assertTrue(Ads.isInterstitialAdAvailable());

        // A second of looper time lets the delayed show run, after which the cover is removed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, loadingScreen.getVisibility());
        // Shown: the count of actions starts again.
        assertFalse(Ads.isInterstitialAdAvailable());
    }

    @Test
    public void leavingWhileTheInterstitialLoadsEndsTheLoadingOnReturn() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        Ads.createInterstitialAd(context);
        tap(settings, "prefs_speed");
        Ads.decrementAdCounter();
        Ads.decrementAdCounter();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
        ShadowLooper.idleMainLooper();
        View loadingScreen = settings.findViewById(R.id.preferencesLoadingScreen);
        assertEquals(View.VISIBLE, loadingScreen.getVisibility());

        // The screen goes off and on again under the loading screen.
        controller.pause().resume();
        // The cover must still go away after a pause and resume while it was up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, loadingScreen.getVisibility());
        // Back must then finish the screen rather than being held by a loading state left over.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void interstitialsComeOnlyAfterEnoughActions() {
        Ads.createInterstitialAd(context);
        // Starting from a freshly created ad, five actions make it available.
        for (int i = 0; i < 5; i++) {
            Ads.decrementAdCounter();
        }
        assertTrue(Ads.isInterstitialAdAvailable());
        Ads.showInterstitialAd();
        assertTrue(Ads.getInterstitialAd().isLoaded());

        // After a show, two actions leave it unavailable, and the third brings it back. The show
        // call in between finds nothing available.
        Ads.decrementAdCounter();
        Ads.decrementAdCounter();
        Ads.showInterstitialAd();
        assertFalse(Ads.isInterstitialAdAvailable());
        Ads.decrementAdCounter();
        assertTrue(Ads.isInterstitialAdAvailable());
    }

    private static View row(SettingsActivity settings, int position) {
        // Each call reopens the background list by tapping the entry, so the row belongs to a
        // fresh dialog.
        tap(settings, "prefs_background");
        RecyclerView list = find(dialog(settings, "BackgroundsListDialog").getWindow().getDecorView(), RecyclerView.class);
        // The lookup finds only rows the list has already laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertChosen(SettingsActivity settings, View row, int background) {
        // Idles first so that the dialog's dismissal and the preference write have run.
        ShadowLooper.idleMainLooper();
        assertEquals(String.valueOf(background), wallpaperPrefs().getString("prefs_background", null));
        assertTrue(AppsPrefs.isBckgrdAvailable(settings, background));
        assertTrue(((RadioButton) row.findViewById(R.id.radioBtnBLR)).isChecked());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imgAdBLR).getVisibility());
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("BackgroundsListDialog"));
    }

    /**
     * Robolectric's toasts have no view; the platform's, for the app's target SDK, hold the message
     * in a layout, which the settings reshape.
     */
    @Implements(Toast.class)
    public static class ShadowTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Built by the default shadow, so ShadowToast still records the text that the checks
            // read back.
            Toast toast = ShadowToast.makeText(context, text, duration);
            LinearLayout layout = new LinearLayout(context);
            TextView message = new TextView(context);
            message.setText(text);
            layout.addView(message);
            toast.setView(layout);
            return toast;
        }
    }

    @Test
    @Config(shadows = ShadowTextToast.class)
    public void backgroundListSetsUnlockedOnesAndUnlocksLockedOnesByVideo() {
        // Backgrounds 2 and 5 are locked, and 1 is left as stored. The test expects 1 to be usable
        // at once.
        AppsPrefs.setBckgrdState(context, 2, false);
        AppsPrefs.setBckgrdState(context, 5, false);
        SettingsActivity settings = open();

        View unlocked = row(settings, 1);
        unlocked.performClick();
        assertChosen(settings, unlocked, 1);

        View locked = row(settings, 2);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.imgAdBLR).getVisibility());
        locked.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag("UnlockBackgroundDlg") != null);
        // Confirming both unlocks and chooses 2, with no further tap on the row.
        press(dialog(settings, "UnlockBackgroundDlg"), DialogInterface.BUTTON_POSITIVE);
        assertChosen(settings, locked, 2);

        // The video was played: none is ready until a new one loads.
        View noVideo = row(settings, 5);
        // No rewarded video is ready right after one has played, so this tap shows a toast instead
        // of the unlock dialog and leaves background 2 chosen.
        noVideo.performClick();
        // The shadow puts the whole toast text in one TextView. The expected text is the title and
        // message joined by a space.
        assertEquals(context.getString(R.string.no_rewarded_ad_title) + " " + context.getString(R.string.no_rewarded_ad_message),
                ShadowToast.getTextOfLatestToast());
        assertFalse(AppsPrefs.isBckgrdAvailable(context, 5));
        assertEquals("2", wallpaperPrefs().getString("prefs_background", null));

        // By the second tap a video is ready again, so the unlock dialog opens.
        noVideo.performClick();
        ShadowLooper.idleMainLooper();
        press(dialog(settings, "UnlockBackgroundDlg"), DialogInterface.BUTTON_POSITIVE);
        assertChosen(settings, noVideo, 5);
    }

    @Test
    public void backgroundListRestoredAfterTheScreenTurnsStillSetsTheChosenOne() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        tap(controller.get(), "prefs_background");
        // recreate destroys and rebuilds the activity. The support manager restores the list
        // dialog, which must act on the new activity.
        controller.recreate();
        ShadowLooper.idleMainLooper();

        RecyclerView list = find(dialog(controller.get(), "BackgroundsListDialog").getWindow().getDecorView(), RecyclerView.class);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        row.performClick();
        assertChosen(controller.get(), row, 1);
    }

    @Test
    public void recycledBackgroundRowShowsItsOwnStateNotThePreviousOne() {
        AppsPrefs.setBckgrdState(context, 2, false);
        SettingsActivity settings = open();
        // The adapter is used directly, outside any dialog, so that one holder can be bound twice.
        BackgroundsListAdapter adapter = new BackgroundsListAdapter(settings);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(settings), 0);

        adapter.onBindViewHolder(holder, 0);
        // Binding the same holder to position 0 and then to locked position 2 must undo what
        // position 0 set, as happens when a row is recycled.
        adapter.onBindViewHolder(holder, 2);

        assertFalse(((RadioButton) holder.itemView.findViewById(R.id.radioBtnBLR)).isChecked());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.imgAdBLR).getVisibility());
    }

    @Test
    public void restoreDefaultsAfterYesSetsEverySettingBack() {
        // Every setting is first moved away from its default, so each assertion below proves a
        // reset.
        wallpaperPrefs().edit().putString("prefs_background", "4").putString("prefs_fps", "15")
                .putString("prefs_type", "2").putString("prefs_intensity", "60")
                .putString("prefs_generation_type", "1").putString("prefs_direction", "3")
                .putString("prefs_speed", "2").putString("prefs_size", "1.5")
                .putBoolean("prefs_rotation", false).putBoolean("prefs_response", false)
                .putBoolean("prefs_double_tap", false).putBoolean("prefs_notification", false).commit();
        SettingsActivity settings = open();

        tap(settings, "prefs_default_settings");
        // Only the positive answer restores the defaults. Pressing runs the handler and idles the
        // looper before the checks.
        press(dialog(settings, "RestoreSettingsDialog"), DialogInterface.BUTTON_POSITIVE);

        String[][] defaults = {{"prefs_background", "0"}, {"prefs_fps", "25"}, {"prefs_type", "0"},
                {"prefs_intensity", "30"}, {"prefs_generation_type", "0"}, {"prefs_direction", "0"},
                {"prefs_speed", "1"}, {"prefs_size", "1"}};
        for (String[] setting : defaults) {
            assertEquals(setting[0], setting[1], wallpaperPrefs().getString(setting[0], null));
        }
        // The four switches default to on.
        for (String key : new String[]{"prefs_rotation", "prefs_response", "prefs_double_tap", "prefs_notification"}) {
            assertTrue(key, wallpaperPrefs().getBoolean(key, false));
        }
    }

    @Test
    public void infoAndStoreEntriesOpenTheirPages() {
        SettingsActivity settings = open();
        tap(settings, "prefs_licence");
        // The licence opens a dialog inside the app. Each of the other four entries starts a view
        // intent, checked by its data URI.
        assertTrue(dialog(settings, "LicenceDialog").isShowing());

        String[][] pages = {{"prefs_terms", "https://example.com/terms"},
                {"prefs_privacy_policy", "https://example.com/privacy"},
                {"prefs_visit_gp", "market://dev?id=0000000000000000000"},
                {"cross_promo_ad_more_apps", "market://dev?id=0000000000000000000"}};
        for (String[] page : pages) {
            tap(settings, page[0]);
            // nextStarted removes each intent, so each round sees only the start caused by its own
            // tap.
            assertEquals(page[0], page[1], nextStarted().getDataString());
        }
    }

    @Test
    public void rateStoresTheRatingAndHidesTheEntryFromTheNextOpening() {
        SettingsActivity settings = open();
        tap(settings, "prefs_rate");
        AlertDialog rate = dialog(settings, "RateDialog");
        find(rate.getWindow().getDecorView(), RatingBar.class).setRating(4);
        press(rate, DialogInterface.BUTTON_POSITIVE);

        assertEquals(4, AppsPrefs.getRating(context));
        assertEquals("market://details?id=com.zenrario.lwpallah", nextStarted().getDataString());
        // A fresh screen is opened, and once a rating is stored its list leaves out the rate
        // entry.
        assertNull(fragment(open()).findPreference("prefs_rate"));
    }

    @Test
    public void shareSendsThePictureThroughTheFileProvider() throws Exception {
        SettingsActivity settings = open();
        tap(settings, "prefs_share");
        // The picture is prepared off the main thread. waitUntil runs the looper until the chooser
        // has been started.
        waitUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);

        // The started intent is a chooser. The actual send intent travels in its EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // The stream is a content URI whose authority is the app's FileProvider, not a file path.
        assertEquals("com.zenrario.lwpallah.provider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        // The wait dialog must be dismissed once the share has started.
        waitUntil(() -> settings.getSupportFragmentManager().findFragmentByTag("WaitDialog") == null);
    }

    @Test
    public void leavingTheSettingsBeforeTheFeedArrivesLeavesTheClosedScreenAlone() throws Exception {
        // Holds the feed's download back until the screen is closed.
        CountDownLatch closed = new CountDownLatch(1);
        // Occupies the serial executor, so the feed task of the screen opened next must queue
        // behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                closed.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // The screen is fully destroyed while its feed task is still waiting.
        Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop().destroy();
        closed.countDown();

        // The tasks run one at a time, so this one ends after the closed screen's feed.
        List<List<CrossPromoAd>> next = new ArrayList<>();
        // Queued behind the closed screen's feed task, so when this callback fires, that task has
        // finished without crashing the run.
        new PreferencesFragment.ParseXmlAsync(context.getString(R.string.cross_promo_file_url), next::add).execute();
        waitUntil(() -> !next.isEmpty());
    }

    @Test
    public void crossPromoEntriesCycleThroughTheFeedWithoutTheAppItself() throws Exception {
        SettingsActivity settings = open();
        PreferenceFragment preferences = fragment(settings);
        String placeholder = context.getString(R.string.cross_promo_ad);
        // Waits until the last slot has lost its placeholder title, which happens once the feed
        // has been applied.
        waitUntil(() -> !placeholder.equals(preferences.findPreference("cross_promo_ad_3_4").getTitle()));

        // Four ads, the app's own left out, over ten entries: 1_1 and 2_2 show the first again.
        assertEquals("Ocean Waves Live Wallpaper", preferences.findPreference("cross_promo_ad_1_1").getTitle());
        assertEquals("Ocean Waves Live Wallpaper", preferences.findPreference("cross_promo_ad_2_2").getTitle());
        // In slot order the ads go first, second, third, fourth, then start again. So 2_1 gets the
        // fourth ad, 3_3 the first, and 3_4 the second.
        assertEquals("Forest Rain Live Wallpaper", preferences.findPreference("cross_promo_ad_3_4").getTitle());
        for (String slot : new String[]{"1_1", "1_2", "1_3", "2_1", "2_2", "2_3", "3_1", "3_2", "3_3", "3_4"}) {
            assertNotEquals(context.getString(R.string.app_name), preferences.findPreference("cross_promo_ad_" + slot).getTitle());
        }

        tap(settings, "cross_promo_ad_2_1");
        // 2_1 holds the fourth ad. Its promo link, a package name, becomes a store details URI.
        assertEquals("market://details?id=com.example.starrynight", nextStarted().getDataString());
    }
}
