/*
 * Builds a dialog with a five-star rating bar centred in a frame. The positive button rounds the
 * rating to an int, saves it through AppsPrefs, then opens the store listing for this package.
 * Closing the dialog any other way saves nothing, so getRating stays 0.
 */
package com.zenrario.lwpallah.screens;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import com.zenrario.lwpallah.R;
import com.zenrario.lwpallah.preferences.AppsPrefs;

/**
 * Stars to rate the app. Its button saves the rating, which hides the rate entry from then on, and
 * opens the app's store page.
 */
public class RateDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final RatingBar ratingBar = new RatingBar(getActivity());
        ratingBar.setNumStars(5);
        // Step 1 keeps the rating to whole stars, so the saved value is 0 to 5.
        ratingBar.setStepSize(1);
        // The frame centres the bar at its natural width instead of stretching it across the
        // dialog.
        FrameLayout frame = new FrameLayout(getActivity());
        frame.addView(ratingBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.prefs_rate)
                .setMessage(R.string.rate_message)
                .setView(frame)
                .setPositiveButton(R.string.rate_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getRating returns a float; rounding turns 4.0 into 4. Leaving the stars
                        // untouched saves 0, the same value as not rated.
                        AppsPrefs.setRating(getActivity(), Math.round(ratingBar.getRating()));
                        openStorePage();
                    }
                })
                .create();
    }

    private void openStorePage() {
        String packageName = getActivity().getPackageName();
        try {
            // Tries the market scheme first and falls back to the web page when no app can open
            // it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
