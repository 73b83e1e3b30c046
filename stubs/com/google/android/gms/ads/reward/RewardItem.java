/*
 * Stand-in for Google Mobile Ads' RewardItem, an ad service that is not served here. The app reads
 * none of its members.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
