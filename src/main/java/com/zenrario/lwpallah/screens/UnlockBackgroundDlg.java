/*
 * A dialog whose host activity must implement UnlockBackgroundDlgListener. The unlock button calls
 * unlockBgByAd on the host, which plays the video and unlocks the background. Closing the dialog
 * by back or a tap outside calls nothing.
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
 * Tells the user that a video unlocks the chosen background; its button plays it.
 */
public class UnlockBackgroundDlg extends DialogFragment {
    private UnlockBackgroundDlgListener unlockBackgroundDlgListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Cast at attach time, so a host without the interface fails as soon as the dialog is
            // added.
            unlockBackgroundDlgListener = (UnlockBackgroundDlgListener) context;
        } catch (ClassCastException castException) {
            // The hosting Activity does not implement the listener interface
            throw new ClassCastException(context.toString() + " must implement UnlockBackgroundDlgListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.unlock_title)
                .setMessage(R.string.unlock_message)
                .setPositiveButton(R.string.unlock_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button reaches the listener, so dismissing the dialog
                        // never unlocks anything.
                        unlockBackgroundDlgListener.unlockBgByAd();
                    }
                })
                .create();
    }
}
