/*
 * Builds a dialog holding a vertical RecyclerView of the backgrounds, fed by
 * BackgroundsListAdapter with the host activity. It has a title and the list but no buttons, so a
 * caller closes it through closeBackgroundListDialog.
 */
package com.zenrario.lwpallah.screens;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.zenrario.lwpallah.R;
import com.zenrario.lwpallah.utils.BackgroundsListAdapter;

/**
 * The list of backgrounds; the host activity handles a choice and closes the list through
 * BLR_CloseListener.
 */
public class BackgroundsListDialog extends DialogFragment implements BLR_CloseListener {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new BackgroundsListAdapter(getActivity()));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.prefs_background)
                .setView(recyclerView)
                .create();
    }

    @Override
    public void closeBackgroundListDialog() {
        // dismiss removes the fragment along with its dialog, so the list is built again the next
        // time it is shown.
        dismiss();
    }
}
