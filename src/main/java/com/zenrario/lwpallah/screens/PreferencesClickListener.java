package com.zenrario.lwpallah.screens;

/**
 * Implemented by the activities hosting PreferencesFragment: what its entries do.
 */
public interface PreferencesClickListener {
    /**
     * One method per entry of PreferencesFragment; the host decides what each does.
     */
    void openGP();

    void rateApp();

    void shareApp();

    void openLicenceDialog();

    void openTermsOfServices();

    void openPrivacyPolicy();

    void restoreSettings();

    void openBackgroundsList();

    void showInterstitialAd();

    void openCrossPromoAd(String packageName);
}
