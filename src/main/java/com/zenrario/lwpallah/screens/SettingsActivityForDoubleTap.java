/*
 * The settings screen that the double-tap splash opens. It hosts a preferences fragment and sends
 * that fragment's clicks to dialogs, store pages or browser links, and it puts locked backgrounds
 * behind a rewarded video ad. A background choice enters through chooseBackgroundFromList, which
 * keeps the row's radio button, ad icon and position in fields. setBackgroundFromList later reads
 * those fields, either at once for an unlocked background or from onRewardedVideoAdClosed once
 * onRewarded has set isRewarded. showInterstitialAd raises a loading overlay and sets isLoading,
 * which blocks Back until a delayed runnable clears both. Sharing runs on a background task that
 * decodes a drawable, writes it to external storage and opens a share chooser, or shares text only
 * when no image can be used.
 */
package com.zenrario.lwpallah.screens;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrario.lwpallah.R;
import com.zenrario.lwpallah.ads.Ads;
import com.zenrario.lwpallah.preferences.AppsPrefs;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import me.leolin.shortcutbadger.ShortcutBadger;

public class SettingsActivityForDoubleTap extends AppCompatActivity implements PreferencesClickListener,
                                                                               RSDialogClickListener,
                                                                               BackgroundsListClickListener,
                                                                               RewardedVideoAdListener,
                                                                               UnlockBackgroundDlgListener {

    /**
     * Milliseconds the loading overlay stays up before the runnable shows the interstitial and
     * hides the overlay; 1000 is one second.
     */
    private static final int LOADING_AD_DELAY_IN_MILLIS = 1000;

    /**
     * Set when the backgrounds list dialog is opened or restored, so it is null until then.
     */
    private BLR_CloseListener                   blrCloseListener;
    /**
     * Points at the PreferencesFragment created in onCreate, so agreeToRestoreSettings resets that
     * fragment's values.
     */
    private SettingsActivityRestoreDataListener settingsActivityRestoreDataListener;

    /**
     * Written by chooseBackgroundFromList and read by setBackgroundFromList, which may run only
     * after a rewarded ad has closed, so these must still hold the tapped row at that point.
     */
    private RadioButton     radioBtnBLR;
    private ImageView       imgAdBLR;
    private LinearLayout    preferencesLoadingScreen;
    private int             backgroundPosition;

    /**
     * Set by onRewarded, then read and cleared in onRewardedVideoAdClosed; an ad closed without a
     * reward leaves the background locked.
     */
    private boolean isRewarded  = false;
    /**
     * True while the loading overlay is visible; onBackPressed ignores Back during that time.
     */
    private boolean isLoading   = false;

    private RewardedVideoAd rewardedVideoAd;
    private Handler         mHandler;
    private Runnable        runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.preferences_layout);
        // A background list restored after the screen turns is closed through the same listener.
        blrCloseListener = (BLR_CloseListener) getSupportFragmentManager().findFragmentByTag("BackgroundsListDialog");

        // An interstitial is shown on opening only when a network is connected.
        if (isNetworkAvailable())
            Ads.showInterstitialAd();

        // Initialize Rewarded video ad
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        // Loading starts at once so an ad may be ready by the time a locked background is tapped;
        // chooseBackgroundFromList checks isLoaded.
        loadRewardedVideoAd();

        setUpToolbar();

        // Reset shortcut badge
        AppsPrefs.setShortcutBadgeCount(getApplicationContext(), 0);
        // The count was just set to 0, so this clears the launcher badge.
        ShortcutBadger.applyCount(getApplicationContext(), AppsPrefs.getShortcutBadgeCount(getApplicationContext()));

        // Load the preferences fragment
        PreferencesFragment preferencesFragment = new PreferencesFragment();
        // The preferences fragment goes through the platform fragment manager, while every dialog
        // here uses the support one, so a tag lookup on getSupportFragmentManager does not find
        // this fragment.
        settingsActivityRestoreDataListener = preferencesFragment;
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_layout_preferences_container, preferencesFragment) // Replace the Preferences
                                                                                       // Fragment
                .commit();

        preferencesLoadingScreen = (LinearLayout) findViewById(R.id.preferencesLoadingScreen);
        mHandler = new Handler();
        // Runs once, LOADING_AD_DELAY_IN_MILLIS after showInterstitialAd posts it: shows the
        // interstitial if online, hides the overlay and clears isLoading so Back works again.
        runnable = new Runnable() {
            @Override
            public void run() {

                // Show the Interstitial ad
                if (isNetworkAvailable()) {
                    Ads.showInterstitialAd();
                }

                if (preferencesLoadingScreen != null) {
                    preferencesLoadingScreen.setVisibility(View.GONE);
                }

                isLoading = false;

                // Cancel timer runnable.
                mHandler.removeCallbacks(runnable);
            }
        };

    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the overlay is up, so the screen can't be left before the
        // runnable shows the interstitial.
        if (isLoading)
            return;
        super.onBackPressed();
    }

    @Override
    public void openGP() {
        moreWallpapers();
    }

    @Override
    public void rateApp() {
        rate();
    }

    @Override
    public void shareApp() {
        share();
    }

    @Override
    public void openLicenceDialog() {
        LicenceDialog licenceDialog = new LicenceDialog();
        licenceDialog.show(getSupportFragmentManager(), "LicenceDialog");
    }

    @Override
    public void openTermsOfServices() {
        go2TermsOfServices();
    }

    @Override
    public void openPrivacyPolicy() {
        go2PrivacyPolicy();
    }

    @Override
    public void restoreSettings() {
        RestoreSettingsDialog restoreSettingsDialog = new RestoreSettingsDialog();
        restoreSettingsDialog.show(getSupportFragmentManager(), "RestoreSettingsDialog");
    }

    /**
     * Callback for the restore dialog; the fragment resets its values first, and the interstitial
     * follows with no network check.
     */
    @Override
    public void agreeToRestoreSettings() {

        // Restore default settings
        settingsActivityRestoreDataListener.restoreDefaultSettings();

        // Show the Interstitial ad
        Ads.showInterstitialAd();
    }

    @Override
    public void openBackgroundsList() {
        BackgroundsListDialog backgroundsListDialog = new BackgroundsListDialog();
        // Kept so setBackgroundFromList can close this dialog after a background is applied.
        blrCloseListener = backgroundsListDialog;
        backgroundsListDialog.show(getSupportFragmentManager(), "BackgroundsListDialog");
    }

    @Override
    public void showInterstitialAd() {

        // The overlay appears only when an interstitial exists and has finished loading; otherwise
        // nothing happens and isLoading stays false.
        if (Ads.isInterstitialAdAvailable() && Ads.getInterstitialAd().isLoaded()) {

            isLoading = true;

            if (preferencesLoadingScreen != null) {
                preferencesLoadingScreen.setVisibility(View.VISIBLE);
            }
            mHandler.postDelayed(runnable, LOADING_AD_DELAY_IN_MILLIS);
        }
    }

    @Override
    public void openCrossPromoAd(String pckg) {

        // Tries the store app through a market URI; if no activity handles it, the same package
        // page opens in a browser.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pckg)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pckg)));
        }
    }

    /**
     * Three outcomes: an available background is applied at once; a locked one with an ad ready
     * opens the unlock dialog; a locked one with no ad ready starts another load and shows a
     * toast.
     */
    @Override
    public void chooseBackgroundFromList(RadioButton radioBtn, ImageView imgAd, int position) {

        radioBtnBLR = radioBtn;
        imgAdBLR = imgAd;
        backgroundPosition = position;

        if (AppsPrefs.isBckgrdAvailable(getApplicationContext(), position)) {
            setBackgroundFromList();
        } else {
            // The unlock dialog is shown; unlockBgByAd starts the ad from it.
            if (rewardedVideoAd.isLoaded()) {
                UnlockBackgroundDlg unlockBackgroundDlg = new UnlockBackgroundDlg();
                unlockBackgroundDlg.show(getSupportFragmentManager(), "UnlockBackgroundDlg");
            } else {
                // Starts a new load so a later tap may find an ad ready.
                loadRewardedVideoAd();
                Toast toast = Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_rewarded_ad_title) +" "+ getResources().getString(R.string.no_rewarded_ad_message), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                // Reaches into the toast's default view to enlarge and centre the text; this cast
                // expects that view's first child to be a TextView.
                ViewGroup group = (ViewGroup) toast.getView();
                TextView messageTextView = (TextView) group.getChildAt(0);
                messageTextView.setTextSize(18);
                messageTextView.setGravity(Gravity.CENTER);
                toast.show();
            }
        }
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Only records the reward; the background is applied when the ad closes, in
        // onRewardedVideoAdClosed.
        isRewarded = true;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if (isRewarded) {
            setBackgroundFromList();
        }
        // Reset on every close, so one reward unlocks one background.
        isRewarded = false;
    }

    /**
     * The remaining ad callbacks need no action here.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {}

    @Override
    public void onRewardedVideoAdLoaded() {}

    @Override
    public void onRewardedVideoAdLeftApplication() {}

    @Override
    public void onRewardedVideoAdOpened() {}

    @Override
    public void onRewardedVideoStarted() {}

    @Override
    public void onRewardedVideoCompleted() {}

    private void loadRewardedVideoAd() {
        rewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());
    }

    @Override
    public void onResume() {
        // The rewarded ad follows the activity's resume, pause and destroy so it can manage its
        // own playback and resources.
        rewardedVideoAd.resume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        rewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        rewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public void unlockBgByAd() {
        // Called from the unlock dialog, which chooseBackgroundFromList opens only after isLoaded
        // returned true.
        rewardedVideoAd.show();
    }

    private void setUpToolbar() {
        // Find the toolbar view inside the activity layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarPL);

        if (toolbar != null) {
            // Sets the Toolbar to act as the ActionBar for this Activity window.
            // Make sure the toolbar exists in the activity and is not null
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setTitle(getResources().getString(R.string.settings));

            // The up arrow goes through onBackPressed, so the isLoading guard applies to it as
            // well.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Applies the background kept by chooseBackgroundFromList: checks its radio button, hides its
     * ad icon, marks it unlocked, saves it as the current background, then closes the list dialog
     * through blrCloseListener, which openBackgroundsList or onCreate must have set.
     */
    private void setBackgroundFromList() {

        // UI
        radioBtnBLR.setChecked(true);
        imgAdBLR.setVisibility(View.INVISIBLE);

        // Data
        AppsPrefs.setBckgrdState(getApplicationContext(), backgroundPosition, true);
        SharedPreferences prefs =
                getApplicationContext().getSharedPreferences("LiveWallpaperPrefs", Context.MODE_PRIVATE);
        // The position is saved as a string, so position 4 is stored as "4"; apply writes it in
        // the background.
        prefs.edit().putString("prefs_background", String.valueOf(backgroundPosition)).apply();

        // Close the background list dialog
        blrCloseListener.closeBackgroundListDialog();
    }

    private void share() {
        // Each share gets a new WaitDialog, which the task shows before its work and dismisses
        // after it.
        new ShareImageTask(this, new WaitDialog()).execute();
    }

    private void rate() {
        RateDialog rateDialog = new RateDialog();
        rateDialog.show(getSupportFragmentManager(), "RateDialog");
    }

    private boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means no active network, so this returns false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void moreWallpapers() {

        try {
            // Same store-then-browser fallback as openCrossPromoAd, aimed at a developer page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=1234567890123456789")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/dev?id=1234567890123456789")));
        }
    }

    private void go2TermsOfServices() {
        // Terms of Services link
        String terms_link = getResources().getString(R.string.terms_of_services_link);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(terms_link)));
    }

    private void go2PrivacyPolicy() {
        // Privacy Policy link
        String privacy_link = getResources().getString(R.string.privacy_policy_link);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacy_link)));
    }

    // ----------------------------//
    //         Async Task           //
    // -------------------------- //
    private static class ShareImageTask extends AsyncTask<Void, Void, Void> {

        /**
         * The activity is held weakly so the running task does not keep it alive; the dialog is
         * also kept in waitDialog, read once in the constructor.
         */
        private WeakReference<SettingsActivityForDoubleTap> activityReference;
        private WeakReference<WaitDialog>                   waitDialogReference;
        private WaitDialog                                  waitDialog;

        ShareImageTask(SettingsActivityForDoubleTap context, WaitDialog dialog) {
            activityReference = new WeakReference<>(context);
            waitDialogReference = new WeakReference<>(dialog);
            waitDialog = waitDialogReference.get();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the wait dialog is up while the
            // image is decoded and written.
            SettingsActivityForDoubleTap settingsActivity = activityReference.get();
            waitDialog.show(settingsActivity.getSupportFragmentManager(), "WaitDialog");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            shareImage();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread once shareImage has returned.
            waitDialog.dismiss();
        }

        // HELPERS
        private void shareImage() {
            SettingsActivityForDoubleTap settingsActivity = activityReference.get();
            // A null bitmap sends the share down the text-only path.
            Bitmap bitmap = loadBitmapSafety(settingsActivity, R.drawable.img_0);
            if (bitmap != null)
                shareWithImg(settingsActivity, bitmap);
            else
                shareWithoutImg(settingsActivity);
        }

        private Bitmap loadBitmapSafety(Context context, int res_id) {
            // Starts at sample size 1, the full-size image.
            return loadBitmapSafety(context, res_id, 1);
        }

        // Retries with a bigger sample size on OutOfMemoryError, up to 4
        private Bitmap loadBitmapSafety(Context context, int res_id, int inSampleSize) {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // A sample size of 2 decodes every second pixel in each direction, about a quarter
                // of the memory of size 1.
                opts.inSampleSize = inSampleSize;
                bitmap = BitmapFactory.decodeResource(context.getResources(), res_id, opts);
            } catch (OutOfMemoryError oom) {
                // Trace: an OutOfMemoryError at 1 retries at 2, then 3, then 4; one at 4 returns
                // null. Any other exception returns null with no retry.
                if (inSampleSize == 4)
                    return null;
                bitmap = loadBitmapSafety(context, res_id, inSampleSize + 1);
            } catch (Exception exp) {
                bitmap = null;
            }
            return bitmap;
        }

        private void shareWithImg(Context context, Bitmap bitmap) {

            // Writes to the external storage root. When the write fails, only the text is shared.
            File root = new File(Environment.getExternalStorageDirectory().toString());
            // If the directory is missing and can't be made, the method returns without opening a
            // chooser.
            if (!root.exists()) {
                if (!root.mkdirs()) {
                    return;
                }
            }

            // The same file name is used for every share, so each share overwrites the previous
            // file.
            File f = new File(root, "share.jpg");
            try {
                OutputStream out = new FileOutputStream(f);
                try {
                    // JPEG at quality 100; a false return becomes an exception so the catch below
                    // falls back to a text share.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out))
                        throw new IOException("share.jpg was not written");
                    out.flush();
                } finally {
                    // Runs even when compress fails, so the stream is closed on both paths.
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                shareWithoutImg(context);
                return;
            }

            // The file is handed to other apps as a content URI under this authority rather than
            // as a raw file path.
            Uri uri = FileProvider.getUriForFile(context, "com.zenrario.lwpallah.provider", f);

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("image/*");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);

            // The link is built from the running package name, so it points at this app's own
            // store page.
            String pckg = context.getPackageName();
            String link = "https://play.google.com/store/apps/details?id=" + pckg;

            String shareText = context.getResources().getString(R.string.share_text) + " " + link;

            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.share)));
        }

        private void shareWithoutImg(Context context) {

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");

            String pckg = context.getPackageName();
            String link = "https://play.google.com/store/apps/details?id=" + pckg;

            String shareBody = context.getResources().getString(R.string.share_text) + " " + link;

            // Only the text-only share sets a subject, the app name.
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

            context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.share)));
        }
    }
}
