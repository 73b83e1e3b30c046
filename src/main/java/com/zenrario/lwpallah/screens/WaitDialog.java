/*
 * A dialog fragment that shows only a please-wait message, with no buttons, and that the user
 * can't dismiss.
 */
package com.zenrario.lwpallah.screens;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.zenrario.lwpallah.R;

/**
 * Shown while the share is prepared; it can't be cancelled.
 */
public class WaitDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set on the fragment, so back presses and outside taps leave the dialog up until the code
        // dismisses it.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.please_wait)
                .create();
    }
}
