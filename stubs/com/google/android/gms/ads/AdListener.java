/*
 * Stand-in for Google Mobile Ads' AdListener, an ad service that is not served here: only the
 * callback that the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
