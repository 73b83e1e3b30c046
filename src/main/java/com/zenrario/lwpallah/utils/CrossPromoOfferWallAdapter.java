/*
 * Builds an offer-wall list with a header row for this app, followed by one row per cross-promo
 * ad. Position 0 is the header and position n shows ad n-1, so every ad lookup subtracts one.
 * Tapping the header hands the whole ad list to the hosting Activity's listener. Tapping an ad row
 * hands over only that ad's promo link.
 */
package com.zenrario.lwpallah.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenrario.lwpallah.R;
import com.zenrario.lwpallah.screens.CrossPromoAdListener;

import java.util.List;

public class CrossPromoOfferWallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<CrossPromoAd> crossPromoAdList;
    private CrossPromoAdListener crossPromoAdListener;


    public CrossPromoOfferWallAdapter(Context context, List<CrossPromoAd> crossPromoAdsList) {
        mContext = context;
        crossPromoAdList = crossPromoAdsList;

        try {
            // The Context doubles as the click listener, so construction fails with a
            // ClassCastException unless the Activity implements it.
            crossPromoAdListener = (CrossPromoAdListener) context;
        } catch (ClassCastException castException) {
            // The hosting Activity does not implement the listener interface
            throw new ClassCastException(mContext.toString() + " must implement CrossPromoAdListener");
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cross_promo_offer_wall_ad, parent, false);
        return new CrossPromoOfferWallViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        setUpTypeImage(holder, position);
    }

    @Override
    public int getItemCount() {
        // One extra item for the header, so an empty ad list still shows the header row.
        return crossPromoAdList.size()+1;
    }

    private void setUpTypeImage(RecyclerView.ViewHolder holder, final int position) {
        CrossPromoOfferWallViewHolder crossPromoViewHolder = (CrossPromoOfferWallViewHolder) holder;

        if(position == 0) {
            // The header reuses the ad row layout. It fills the layout with the app name and extra
            // text, and hides the ad label and divider.
            crossPromoViewHolder.txtTitle.setText(mContext.getResources().getString(R.string.app_name));
            crossPromoViewHolder.txtInfo.setText(mContext.getResources().getString(R.string.cross_promo_ad_additional_txt_for_app));
            crossPromoViewHolder.txtAdLabel.setVisibility(View.INVISIBLE);
            crossPromoViewHolder.imgDivider.setVisibility(View.GONE);

            crossPromoViewHolder.btnCrossPromoAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    crossPromoAdListener.btnCrossPromoClickListener(crossPromoAdList);
                }
            });

        } else {
            crossPromoViewHolder.txtTitle.setText(crossPromoAdList.get(position - 1).getTitle());

            // Glide loads the icon from the ad's URL, center-cropped to fit the view.
            Glide.with(mContext).load(crossPromoAdList.get(position - 1).getIconUrl())
                    .centerCrop()
                    .into(crossPromoViewHolder.imgIcon);

            crossPromoViewHolder.btnCrossPromoAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is fixed per bind, and subtracting one skips the header to
                    // reach the matching ad.
                    crossPromoAdListener.btnCrossPromoClickListener(crossPromoAdList.get(position - 1).getPromoLink());
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is only reused for the same position.
        // The header's hidden label and divider therefore never carry over to an ad row.
        return position;
    }

    public class CrossPromoOfferWallViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views of one offer-wall row, found once in the holder constructor.
         */
        TextView txtTitle, txtInfo, txtAdLabel;
        RelativeLayout btnCrossPromoAd;
        ImageView imgIcon;
        FrameLayout imgDivider;

        CrossPromoOfferWallViewHolder(View v) {
            super(v);
            btnCrossPromoAd = (RelativeLayout) v.findViewById(R.id.btnCrossPromoAd);
            imgIcon = (ImageView) v.findViewById(R.id.imgIconCrossPromoOfferWallAd);
            txtTitle = (TextView) v.findViewById(R.id.txtTitleCrossPromoOfferWallAd);
            txtInfo = (TextView) v.findViewById(R.id.txtInfoCrossPromoOfferWallAd);
            txtAdLabel = (TextView) v.findViewById(R.id.txtCrossPromoAdLabel);
            imgDivider = (FrameLayout) v.findViewById(R.id.crossPromoAdDivider);
        }
    }
}
