/*
 * Shows a message dialog with the licence text; its OK button has no listener, so it only closes
 * the dialog.
 */
package com.zenrario.lwpallah.screens;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.zenrario.lwpallah.R;

/**
 * Shows the licences of the libraries that the app uses.
 */
public class LicenceDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Title and text come only from string resources, so the licences can change without a
        // code change.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.prefs_licence)
                .setMessage(R.string.licence_text)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
