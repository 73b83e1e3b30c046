package com.zenrario.lwpallah.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Paces the interstitials: one is shown only after the user has taken a few actions since the last.
 */
public class Ads {

    /**
     * How many of the user's actions come between two interstitials.
     */
    private static final int ACTIONS_BETWEEN_ADS = 3;

    /**
     * Static: one interstitial and one counter for the whole process.
     */
    private static InterstitialAd interstitialAd;
    /**
     * Starts full, so even the first interstitial waits for three actions.
     */
    private static int adCounter = ACTIONS_BETWEEN_ADS;

    /**
     * Creates and loads the interstitial; the next one is loaded as soon as one is closed.
     */
    public static void createInterstitialAd(Context context) {
        // A second call replaces the earlier interstitial along with its listener.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loads the next one as soon as this one closes, so it is ready when the count
                // runs down.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Null until createInterstitialAd has run.
     */
    public static InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public static void decrementAdCounter() {
        // Stops at 0 and stays there until an interstitial is shown.
        if (adCounter > 0) {
            adCounter--;
        }
    }

    public static boolean isInterstitialAdAvailable() {
        return interstitialAd != null && adCounter == 0;
    }

    /**
     * Shows a loaded interstitial once the count has run down, and starts the count again. Does
     * nothing otherwise, also before any interstitial exists.
     */
    public static void showInterstitialAd() {
        // When it is not loaded yet the count stays at 0, so the next call tries again.
        if (isInterstitialAdAvailable() && interstitialAd.isLoaded()) {
            interstitialAd.show();
            adCounter = ACTIONS_BETWEEN_ADS;
        }
    }
}
