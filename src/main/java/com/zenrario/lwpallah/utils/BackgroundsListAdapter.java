/*
 * Shows one selectable row per entry of the backgrounds string array. It marks the row saved as
 * the current background and flags rows whose background is still locked. The selection is read
 * from shared preferences on every bind. Clicks on a row or on its radio button go to the hosting
 * Activity, which must implement the click listener; the adapter itself never writes the saved
 * choice.
 */
package com.zenrario.lwpallah.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrario.lwpallah.R;
import com.zenrario.lwpallah.preferences.AppsPrefs;
import com.zenrario.lwpallah.screens.BackgroundsListClickListener;

public class BackgroundsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    private Context mContext;
    private BackgroundsListClickListener backgroundsListAdapterClickListener;
    private String[] backgroundsList;


    public BackgroundsListAdapter(Context context) {
        mContext = context;
        // The array is read once, so its length fixes the item count and each position maps to one
        // name.
        backgroundsList = mContext.getResources().getStringArray(R.array.backgrounds);

        try {
            // The listener is the same Context, so the adapter must be created with an Activity
            // that implements the listener interface.
            backgroundsListAdapterClickListener = (BackgroundsListClickListener) context;
        } catch (ClassCastException castException) {
            // The hosting Activity does not implement the listener interface
            throw new ClassCastException(mContext.toString() + " must implement BackgroundsListClickListener");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.backgrounds_list_row, parent, false);
        return new BackgroundsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVH( holder, position);
    }

    @Override
    public int getItemCount() {
        return backgroundsList.length;
    }

    private void bindVH(RecyclerView.ViewHolder holder, int position) {
        final BackgroundsViewHolder backgroundsViewHolder = (BackgroundsViewHolder) holder;
        final int bckgSelected;
        final int positionFinal = position;
        backgroundsViewHolder.txtNameBLR.setText(backgroundsList[position]);

        SharedPreferences pref_background = mContext.getSharedPreferences("LiveWallpaperPrefs", Context.MODE_PRIVATE);
        // The saved value is parsed as a number. When nothing is saved, the default "0" marks row
        // 0 as selected.
        bckgSelected = Integer.valueOf(pref_background.getString("prefs_background", "0"));
        // The radio button and ad icon are set both ways, so a recycled row keeps no state left over
        // from another position.
        backgroundsViewHolder.radioButtonBLR.setChecked(bckgSelected == position);

        // The ad icon shows only while the background at this position is not yet available.
        backgroundsViewHolder.imgAdBLR.setVisibility(AppsPrefs.isBckgrdAvailable(mContext,position) ? View.INVISIBLE : View.VISIBLE);

        // The whole row and the radio button call the same handler, passing this row's views so
        // the listener can update them, along with the position captured at bind time. Listeners
        // are replaced on each bind, so a recycled holder reports its new position.
        backgroundsViewHolder.rLayBLR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                backgroundsListAdapterClickListener.chooseBackgroundFromList(backgroundsViewHolder.radioButtonBLR, backgroundsViewHolder.imgAdBLR, positionFinal);
            }
        });

        backgroundsViewHolder.radioButtonBLR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                backgroundsListAdapterClickListener.chooseBackgroundFromList(backgroundsViewHolder.radioButtonBLR, backgroundsViewHolder.imgAdBLR, positionFinal);
            }
        });
    }


    public static class BackgroundsViewHolder extends RecyclerView.ViewHolder {

        /**
         * Views of one row, looked up once when the holder is created.
         */
        RelativeLayout rLayBLR;
        RadioButton radioButtonBLR;
        TextView txtNameBLR;
        ImageView imgAdBLR;


        BackgroundsViewHolder(View v) {
            super(v);
            rLayBLR = (RelativeLayout) v.findViewById(R.id.rLayBLR);
            radioButtonBLR = (RadioButton) v.findViewById(R.id.radioBtnBLR);
            txtNameBLR = (TextView) v.findViewById(R.id.txtNameBLR);
            imgAdBLR = (ImageView) v.findViewById(R.id.imgAdBLR);
        }
    }
}
