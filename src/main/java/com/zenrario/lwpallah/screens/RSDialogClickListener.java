package com.zenrario.lwpallah.screens;

/**
 * Implemented by the activity that shows RestoreSettingsDialog; called when the user says yes.
 */
public interface RSDialogClickListener {
    /**
     * Only yes calls this; no just closes the dialog.
     */
    void agreeToRestoreSettings();
}
