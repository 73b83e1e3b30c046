/*
 * Shows a consent dialog whose host activity must implement GDPR_DialogListener. OK first stores
 * the consent through AppsPrefs, so isGDPR turns false, and then calls clickBtnOk on the host.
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
import com.zenrario.lwpallah.preferences.AppsPrefs;

/**
 * The first-launch consent. It can't be cancelled: only OK, which records the consent, leads on.
 */
public class GDPR_Dialog extends DialogFragment {
    private GDPR_DialogListener gdprDialogListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Casting at attach time means a host without the interface fails as soon as the
            // dialog is added, not on the first click.
            gdprDialogListener = (GDPR_DialogListener) context;
        } catch (ClassCastException castException) {
            // The hosting Activity does not implement the listener interface
            throw new ClassCastException(context.toString() + " must implement GDPR_DialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set on the fragment, so back presses and taps outside the dialog cannot close it either.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.gdpr_title)
                .setMessage(R.string.gdpr_text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saved before the callback, so the consent is recorded whatever the host
                        // does next.
                        AppsPrefs.setGDPR(getActivity());
                        gdprDialogListener.clickBtnOk();
                    }
                })
                .create();
    }
}
