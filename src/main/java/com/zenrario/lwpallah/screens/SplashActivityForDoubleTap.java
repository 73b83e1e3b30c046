/*
 * A shorter splash for the double-tap path: full screen, starting ads when online, then after
 * three seconds it opens SettingsActivityForDoubleTap and finishes. The wait is posted in onResume
 * and removed in onPause, and Back is ignored.
 */
package com.zenrario.lwpallah.screens;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.zenrario.lwpallah.R;
import com.zenrario.lwpallah.ads.Ads;
import com.google.android.gms.ads.MobileAds;

public class SplashActivityForDoubleTap extends AppCompatActivity {

    /**
     * 3000 ms, three seconds after each resume.
     */
    private static final int SPLASH_DELAY_IN_MILLIS = 3000;

    private Handler  mHandler;
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash_activity);

        // Ads are set up only when a network is connected, before the settings screen, which shows
        // an interstitial when it opens online.
        if (isNetworkAvailable()) {
            // Initialize Google Mobile Ads
            MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

            // Create the Interstitial ad
            Ads.createInterstitialAd(getApplicationContext());
        }

        mHandler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {

                // The splash finishes right after starting settings, so Back from settings does
                // not return here.
                Intent intent = new Intent(SplashActivityForDoubleTap.this, SettingsActivityForDoubleTap.class);
                startActivity(intent);

                finish();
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
        // Each resume restarts the full three-second wait; onPause removes any pending post.
        mHandler.postDelayed(runnable, SPLASH_DELAY_IN_MILLIS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(runnable);
    }

    private boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
