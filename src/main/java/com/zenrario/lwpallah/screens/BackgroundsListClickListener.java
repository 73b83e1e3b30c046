package com.zenrario.lwpallah.screens;

import android.widget.ImageView;
import android.widget.RadioButton;

/**
 * Implemented by the activity that shows BackgroundsListDialog; called with the chosen row's views.
 */
public interface BackgroundsListClickListener {
    /**
     * Gets the tapped row's views with its position, for the host to update.
     */
    void chooseBackgroundFromList(RadioButton radioBtnBLR, ImageView imgAdBLR, int backgroundPosition);
}
