package com.zenrario.lwpallah.screens;

/**
 * Implemented by BackgroundsListDialog, so that its host can close it once a background is set.
 */
public interface BLR_CloseListener {
    /**
     * Dismisses the list; the host calls it after handling a choice.
     */
    void closeBackgroundListDialog();
}
