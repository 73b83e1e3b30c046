/*
 * Stand-in for Google Mobile Ads, an ad service that is not served here: only the members that the
 * app calls. No ad network is reached; ads are ready as soon as they are loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }

    /**
     * A new ad on every call; the SDK returns one shared instance.
     */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
