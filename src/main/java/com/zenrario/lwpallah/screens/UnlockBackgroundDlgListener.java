package com.zenrario.lwpallah.screens;

/**
 * Implemented by the activity that shows UnlockBackgroundDlg; plays the video that unlocks.
 */
public interface UnlockBackgroundDlgListener {
    /**
     * Takes no index, so the implementer must already know which background was chosen.
     */
    void unlockBgByAd();
}
