/*
 * The launch screen. It shows a full-screen splash and, on first run, sets default background
 * states and a daily reminder. It starts ads when online and clears the launcher badge. After a
 * five-second wait it either shows the GDPR dialog or moves on. The wait is posted in onResume and
 * removed in onPause, so leaving and returning restarts the full delay. Moving on opens the
 * cross-promo offer wall when online or MainActivity otherwise, then finishes the splash, and the
 * dialog's OK button takes the same path. Back is ignored throughout.
 */
package com.zenrario.lwpallah.screens;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.zenrario.lwpallah.R;
import com.zenrario.lwpallah.ads.Ads;
import com.zenrario.lwpallah.preferences.AppsPrefs;
import com.zenrario.lwpallah.utils.AlarmReceiver;
import com.zenrario.lwpallah.utils.LocalData;
import com.zenrario.lwpallah.utils.NotificationAndDailyGiftScheduler;
import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

public class SplashActivity extends AppCompatActivity implements GDPR_DialogListener {

    private static final int WRITE_PERMISSION_CODE  = 5;
    /**
     * 5000 ms, so the splash stays five seconds after each resume.
     */
    private static final int SPLASH_DELAY_IN_MILLIS = 5000;

    private Handler  mHandler;
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, which is why this comes
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash_activity);

        requestWritePermission();
        setUpSettingsForFTUE();

        // Ads are set up only when a network is connected at launch.
        if (isNetworkAvailable()) {
            // Initialize Google Mobile Ads
            MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

            // Create the Interstitial ad
            Ads.createInterstitialAd(getApplicationContext());
        }

        // Reset shortcut badge
        AppsPrefs.setShortcutBadgeCount(getApplicationContext(), 0);
        ShortcutBadger.applyCount(getApplicationContext(), AppsPrefs.getShortcutBadgeCount(getApplicationContext()));

        // Free up memory
        Glide.get(getApplicationContext()).clearMemory();

        mHandler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {

                // The GDPR flag decides the route; the tag lookup keeps a later run from opening a
                // second copy of the dialog.
                if (AppsPrefs.isGDPR(getApplicationContext())) {
                    // A resume posts this again while the dialog may still be open.
                    if (getSupportFragmentManager().findFragmentByTag("GDPR_Dialog") == null) {
                        GDPR_Dialog gdpr_dialog = new GDPR_Dialog();
                        gdpr_dialog.show(getSupportFragmentManager(), "GDPR_Dialog");
                    }
                } else {
                    OpenMainActivity();
                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Disable Back Button
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume posts a new five-second wait; onPause removes it, so the route is taken only
        // after five uninterrupted seconds in the foreground.
        mHandler.postDelayed(runnable, SPLASH_DELAY_IN_MILLIS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(runnable);
    }

    @Override
    public void clickBtnOk() {
        OpenMainActivity();
    }

    /**
     * Opens the offer wall when online, MainActivity otherwise, and finishes so Back can't return
     * to the splash.
     */
    private void OpenMainActivity() {

        if (isNetworkAvailable())
            startActivity(new Intent(SplashActivity.this, CrossPromoOfferWallActivity.class));
        else
            startActivity(new Intent(SplashActivity.this, MainActivity.class));

        finish();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestWritePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks only when permission is not granted and no rationale is due; once
            // shouldShowRequestPermissionRationale is true, no request is made.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_PERMISSION_CODE);
            }
        }
    }

    private void setUpSettingsForFTUE() {

        if (AppsPrefs.isFTUE(getApplicationContext())) {

            // Enable default 70% backgrounds activation for visible background only
            float percent_bckgrd = 70f;
            // Trace for 70: 70*10/100 = 7, so this is 7/3 ≈ 2.33, denominator rounds to 2 and
            // activeBckgrdCount is 7. The loop index is (i-1)+2i = 3i-1, giving 2, 5, 8, 11, 14,
            // 17 and 20; only 2, 5 and 8 are below 10, so only those three are set to false.
            float noneVisibleBiggerThanVisible = (percent_bckgrd * 10 / 100) / (10 - (percent_bckgrd * 10 / 100));
            int denominator = Math.round(noneVisibleBiggerThanVisible);
            int activeBckgrdCount = (int) Math.floor(percent_bckgrd * 10 / 100);
            for (int iCount = 1; iCount < activeBckgrdCount + 1; iCount++) {
                int currentIndexNoneVisibles = (iCount - 1) + denominator * iCount;
                if (currentIndexNoneVisibles < 10)
                    AppsPrefs.setBckgrdState(getApplicationContext(), currentIndexNoneVisibles, false);
            }

            // Set default time of daily reminders
            LocalData localData = new LocalData(getApplicationContext());
            // The reminder defaults to the time of day when the first run happens.
            Calendar cal = Calendar.getInstance();
            localData.set_hour(cal.get(Calendar.HOUR_OF_DAY));
            localData.set_min(cal.get(Calendar.MINUTE));

            NotificationAndDailyGiftScheduler.setReminder(SplashActivity.this,
                    AlarmReceiver.class,
                    localData.get_hour(),
                    localData.get_min());

            // Called after the background defaults and the reminder have been set.
            AppsPrefs.setFTUE(getApplicationContext());
        }
    }

    private boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
