/*
 * A confirmation dialog whose host activity must implement RSDialogClickListener. Only the yes
 * button calls back, and the reset itself is left to the host.
 */
package com.zenrario.lwpallah.screens;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.zenrario.lwpallah.R;

/**
 * Asks before the settings are set back to their defaults; no only closes it.
 */
public class RestoreSettingsDialog extends DialogFragment {
    private RSDialogClickListener rsDialogClickListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Cast at attach time, so a host without the interface fails as soon as the dialog is
            // added.
            rsDialogClickListener = (RSDialogClickListener) context;
        } catch (ClassCastException castException) {
            // The hosting Activity does not implement the listener interface
            throw new ClassCastException(context.toString() + " must implement RSDialogClickListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.prefs_default_settings)
                .setMessage(R.string.restore_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes on its own after a button click, so the host does not
                        // need to dismiss it.
                        rsDialogClickListener.agreeToRestoreSettings();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
