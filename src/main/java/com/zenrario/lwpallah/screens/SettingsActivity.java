/*
 * Settings screen that hosts the preferences fragment and receives callbacks from it and its
 * dialogs: preference clicks, restore confirmation, background choices and the unlock-by-ad prompt
 * all arrive here as listener calls. A locked background is unlocked through a rewarded video:
 * onRewarded sets a flag, and when the video closes, setBackgroundFromList checks the radio
 * button, records the unlock and the chosen index in preferences, and closes the list dialog.
 * Interstitials are shown after a one-second loading overlay driven by a Handler runnable. While
 * the overlay is up, isLoading blocks back presses, and pause and resume cancel and re-post the
 * runnable. Sharing runs in a background task that tries to write a picture to external storage
 * and falls back to a text-only share.
 */
package com.zenrario.lwpallah.screens;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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

public class SettingsActivity extends AppCompatActivity implements PreferencesClickListener
        , RSDialogClickListener, BackgroundsListClickListener, RewardedVideoAdListener
        , UnlockBackgroundDlgListener {

    /**
     * The radio button, the ad badge image and the position from the last chooseBackgroundFromList
     * call, kept so setBackgroundFromList can apply that choice later, after a rewarded video
     * closes.
     */
    private RadioButton radioBtnBLR;
    private ImageView imgAdBLR;
    private int backgroundPosition;

    private LinearLayout preferencesLoadingScreen;
    private Handler mHandler;
    private Runnable runnable;
    /**
     * True from the moment showInterstitialAd shows the overlay until the runnable runs; while it
     * is set, onBackPressed ignores presses and onResume re-posts the runnable.
     */
    private boolean isLoading = false;
    /**
     * Delay between showing the loading overlay and showing the interstitial, so one second.
     */
    private final static int LOADING_AD_DELAY_IN_MILLIS = 1000;
    /**
     * Set from a restored fragment in onCreate or from the new dialog in openBackgroundsList;
     * setBackgroundFromList calls it to close the list.
     */
    private BLR_CloseListener blrCloseListener;
    private SettingsActivityRestoreDataListener settingsActivityRestoreDataListener;

    private RewardedVideoAd rewardedVideoAd;
    /**
     * Set by onRewarded, then read and cleared in onRewardedVideoAdClosed, so a video closed
     * before its reward unlocks nothing.
     */
    private boolean isRewarded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_layout);
        // A background list restored after the screen turns is closed through the same listener.
        blrCloseListener = (BLR_CloseListener) getSupportFragmentManager().findFragmentByTag("BackgroundsListDialog");

        // The rewarded ad starts loading at once, so one may be ready by the time the user taps a
        // locked background.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();

        setUpToolbar();

        //reset shortcut badge on setting apply count 0
        AppsPrefs.setShortcutBadgeCount(getApplicationContext(), 0);
        // The count is written as 0 and read straight back, so applyCount receives 0 and the
        // launcher badge is cleared.
        ShortcutBadger.applyCount(getApplicationContext(), AppsPrefs.getShortcutBadgeCount(getApplicationContext()));

        PreferencesFragment preferencesFragment = new PreferencesFragment();
        // agreeToRestoreSettings relies on this reference.
        settingsActivityRestoreDataListener = preferencesFragment;
        getFragmentManager().beginTransaction()
                .replace(R.id.frame_layout_preferences_container, preferencesFragment)
                .commit();

        // Nothing happens offline; online, an existing interstitial is shown on entry, and if none
        // exists one is created instead, which later showInterstitialAd calls check for.
        if (isNetworkAvailable()) {
            if (Ads.getInterstitialAd() != null) {
                Ads.showInterstitialAd();
            } else {
                Ads.createInterstitialAd(getApplicationContext());
            }
        }

        // loading screen
        preferencesLoadingScreen = (LinearLayout) findViewById(R.id.preferencesLoadingScreen);
        mHandler = new Handler();
        // Runs once after the delay: it shows the interstitial if online, hides the overlay and
        // clears isLoading so back works again; removeCallbacks drops any further copy of itself
        // still queued.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (isNetworkAvailable()) {
                    Ads.showInterstitialAd();
                }
                if (preferencesLoadingScreen != null) {
                    preferencesLoadingScreen.setVisibility(View.GONE);
                }
                isLoading = false;
                mHandler.removeCallbacks(runnable);
            }
        };

    }

    @Override
    public void onBackPressed() {

        // Presses are swallowed while the loading overlay is up, so the user cannot leave before
        // the interstitial appears.
        if (isLoading) {
            return;
        }

        super.onBackPressed();

        // decrement ad counter
        if (isNetworkAvailable()) {
            // Reached only after a real back navigation, and the counter changes only when a
            // network is connected.
            Ads.decrementAdCounter();
        }

    }

    /**
     * Implements PreferencesClickListener Methods
     */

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

    @Override
    public void agreeToRestoreSettings() {
        // Restores defaults on the fragment created in onCreate, then queues an interstitial
        // through showInterstitialAd.
        settingsActivityRestoreDataListener.restoreDefaultSettings();
        showInterstitialAd();
    }

    @Override
    public void openBackgroundsList() {
        BackgroundsListDialog backgroundsListDialog = new BackgroundsListDialog();
        // The new dialog replaces any stored close listener, so setBackgroundFromList closes the
        // list now shown.
        blrCloseListener = backgroundsListDialog;
        backgroundsListDialog.show(getSupportFragmentManager(), "BackgroundsListDialog");
    }

    @Override
    public void showInterstitialAd() {
        // Nothing happens unless an interstitial exists and has finished loading; then the overlay
        // appears, back is locked, and the runnable is posted to run after
        // LOADING_AD_DELAY_IN_MILLIS.
        if (Ads.isInterstitialAdAvailable() && Ads.getInterstitialAd().isLoaded()) {

            isLoading = true;
            if (preferencesLoadingScreen != null) {
                preferencesLoadingScreen.setVisibility(View.VISIBLE);
            }
            mHandler.postDelayed(runnable, LOADING_AD_DELAY_IN_MILLIS);

        }
    }

    @Override
    public void openCrossPromoAd(String packageName) {
        // The Play Store app is tried first through the market scheme; if no activity handles it,
        // the same package page opens as a web link.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Implements BackgroundsListClickListener Methods
     */
    @Override
    public void chooseBackgroundFromList(RadioButton chosenRadioBtnBLR, ImageView imgAdBLR, int backgroundPosition) {

        // The views and position are stored first, because the locked path finishes later, in the
        // rewarded video callbacks.
        radioBtnBLR = chosenRadioBtnBLR;
        this.imgAdBLR = imgAdBLR;
        this.backgroundPosition = backgroundPosition;

        // An already unlocked background is applied at once, with no ad.
        if (AppsPrefs.isBckgrdAvailable(getApplicationContext(), backgroundPosition)) {

            setBackgroundFromList();

        } else {
            // The unlock dialog is shown here; its button plays the rewarded video. If no ad is
            // loaded yet, a new load is started and the user is told to try again.
            if (rewardedVideoAd.isLoaded()) {

                UnlockBackgroundDlg unlockBackgroundDlg = new UnlockBackgroundDlg();
                unlockBackgroundDlg.show(getSupportFragmentManager(), "UnlockBackgroundDlg");

            } else {
                loadRewardedVideoAd();

                // The toast joins the title and message strings with a space, sits centred on
                // screen, and enlarges and centres the text of its first child view.
                Toast toast = Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.no_rewarded_ad_title) + " " + getResources().getString(R.string.no_rewarded_ad_message),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                ViewGroup viewGroup = (ViewGroup) toast.getView();
                TextView tv = (TextView) viewGroup.getChildAt(0);
                tv.setTextSize(18f);
                tv.setGravity(Gravity.CENTER);
                toast.show();
            }
        }

    }


    /**
     * Interface RewardedVideoAdListener Implementors
     */
    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // The stored choice is applied only if a reward was granted during this video; the flag is
        // reset either way, so the next video starts unrewarded.
        if (isRewarded) {
            setBackgroundFromList();
        }
        isRewarded = false;
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        isRewarded = true;
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }


    /**
     * Methods
     **/

    private void loadRewardedVideoAd() {
        // Called from onCreate and again whenever a locked background is chosen while no rewarded
        // ad is loaded.
        rewardedVideoAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", new AdRequest.Builder().build());
    }

    @Override
    public void onResume() {
        // The rewarded ad instance follows the activity lifecycle: resumed here, paused in
        // onPause, destroyed in onDestroy.
        rewardedVideoAd.resume(this);
        super.onResume();
        // A loading screen left up when the activity paused gets its runnable back, so it still
        // closes and releases the back-press lock.
        if (isLoading) {
            mHandler.postDelayed(runnable, LOADING_AD_DELAY_IN_MILLIS);
        }
    }

    @Override
    public void onPause() {
        rewardedVideoAd.pause(this);
        super.onPause();

        // Cancels a pending ad runnable so it cannot fire while the activity is not in the
        // foreground. onResume posts it again.
        mHandler.removeCallbacks(runnable);
    }

    @Override
    public void onDestroy() {
        rewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public void unlockBgByAd() {
        // Called from the unlock dialog; onRewarded and onRewardedVideoAdClosed complete the
        // unlock once the video ends.
        rewardedVideoAd.show();
    }

    private void setUpToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarPL);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.settings));
            // The up arrow goes through onBackPressed, so it is also blocked while isLoading and
            // also decrements the ad counter.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    // Setting the background from list
    private void setBackgroundFromList() {

        // Relies on chooseBackgroundFromList having set radioBtnBLR, imgAdBLR and
        // backgroundPosition; the ad badge is hidden because the background is now unlocked.
        radioBtnBLR.setChecked(true);
        imgAdBLR.setVisibility(View.INVISIBLE);

        // unlock chosen background
        AppsPrefs.setBckgrdState(getApplicationContext(), backgroundPosition, true);

        // changing background number
        getApplicationContext().getSharedPreferences("LiveWallpaperPrefs", Context.MODE_PRIVATE).edit().putString("prefs_background", String.valueOf(backgroundPosition)).apply();

        // close the dialog
        blrCloseListener.closeBackgroundListDialog();
    }

    private void share() {
        // A new task and a new wait dialog are made for each share, since an AsyncTask instance
        // can execute only once.
        new ShareImageTask(this, new WaitDialog()).execute();
    }

    private void rate() {
        RateDialog rateDialog = new RateDialog();
        rateDialog.show(getSupportFragmentManager(), "RateDialog");
    }

    private boolean isNetworkAvailable() {
        // True only when an active network exists and reports itself connected; no active network
        // gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void moreWallpapers() {
        try {
            // Same market-then-web fallback as openCrossPromoAd, here for a developer page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=0000000000000000000")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")));
        }
    }

    private void go2TermsOfServices() {

        // The link comes from a string resource and opens in whatever app handles ACTION_VIEW for
        // it.
        String link = getResources().getString(R.string.terms_of_services_link);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));

    }

    private void go2PrivacyPolicy() {

        String link = getResources().getString(R.string.privacy_policy_link);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));

    }

    /**
     * Static, so it holds no implicit reference to the activity. onPreExecute shows the wait
     * dialog on the main thread, doInBackground decodes the picture, writes it and starts the
     * share chooser, and onPostExecute dismisses the dialog.
     */
    private static class ShareImageTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<SettingsActivity> activityReference;
        private WeakReference<WaitDialog> waitDialogReference;
        private WaitDialog swd;

        ShareImageTask(SettingsActivity context, WaitDialog dialog) {
            activityReference = new WeakReference<>(context);
            waitDialogReference = new WeakReference<>(dialog);
            swd = waitDialogReference.get();
        }

        @Override
        protected void onPreExecute() {
            SettingsActivity activity = activityReference.get();
            swd.show(activity.getSupportFragmentManager(), "WaitDialog");
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            shareImage();
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            swd.dismiss();
        }

        private void shareImage() {

            SettingsActivity activity = activityReference.get();
            // Decodes drawable img_0; a null result from the decode leads to a text-only share.
            Bitmap imgBitmap = loadBitmapSafety(activity, R.drawable.img_0);

            if (imgBitmap != null) {
                shareWithImg(activity, imgBitmap);
            } else {
                shareWithoutImg(activity);
            }
        }

        private Bitmap loadBitmapSafety(Context context, int resId) {
            return loadBitmapSafety(context, resId, 1);
        }

        /**
         * Each OutOfMemoryError retries the decode with inSampleSize one higher, so sizes 1, 2, 3
         * and 4 are tried before null is returned; the decoder rounds a size of 3 down to 2. Any
         * other exception returns null at once.
         */
        private Bitmap loadBitmapSafety(Context context, int resId, int inSampleSize) {

            BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
            bitmapFactoryOptions.inSampleSize = inSampleSize;

            try {
                return BitmapFactory.decodeResource(context.getResources(), resId, bitmapFactoryOptions);
            } catch (OutOfMemoryError ex) {
                if (inSampleSize == 4) {
                    return null;
                } else {
                    return loadBitmapSafety(context, resId, inSampleSize + 1);
                }
            } catch (Exception e) {
                return null;
            }

        }

        private void shareWithImg(Context context, Bitmap imgBitmap) {

            // The picture goes to share.jpg at the root of external storage, and the directory is
            // created if missing; if it cannot be made, the method returns without sharing
            // anything.
            String baseDir = Environment.getExternalStorageDirectory().toString();
            File path = new File(baseDir);
            boolean dirExists = true;
            if (!path.exists()) {
                dirExists = path.mkdirs();
            }

            if (dirExists) {
                path = new File(path, "share.jpg");

                try {
                    OutputStream fileOutputStream = new FileOutputStream(path);
                    try {
                        // JPEG at quality 100; a false return from compress becomes an
                        // IOException, so it takes the same text-only fallback as a write error,
                        // and finally closes the stream in both cases.
                        if (!imgBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)) {
                            throw new IOException("share.jpg was not written");
                        }
                        fileOutputStream.flush();
                    } finally {
                        fileOutputStream.close();
                    }
                } catch (Exception e) {
                    // Without the picture on disk, only the text is shared.
                    e.printStackTrace();
                    shareWithoutImg(context);
                    return;
                }

                // FileProvider turns the file into a content URI; its authority string has to
                // match a provider the app declares, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(context, "com.zenrario.lwpallah.provider", path);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // The image stream is sent with EXTRA_TEXT holding the share text, a space, and
                // the store URL built from this package name.
                String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
                intent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.share_text) + " " + link);
                context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share)));
            }

        }

        private void shareWithoutImg(Context context) {
            // Text-only share carrying the app name as subject and the same text-plus-link message
            // as the image share.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
            String text = context.getResources().getString(R.string.share_text) + " " + link;
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, text);

            context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share)));
        }

    }

}
