package com.zenrario.lwpallah.screens;

/**
 * Implemented by the activity that shows GDPR_Dialog; called once the consent is given.
 */
public interface GDPR_DialogListener {
    /**
     * Called after the consent is saved; isGDPR already reads false.
     */
    void clickBtnOk();
}
