/*
 * Shows a grid of two square images per row, with one ImageItem per row, loading each image with
 * Glide and reporting taps to the hosting Activity. The constructor stores the screen width in a
 * static field. Each new view holder reads that field to size its images, so an adapter must exist
 * before any holders are created.
 */
package com.zenrario.lwpallah.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zenrario.lwpallah.R;
import com.zenrario.lwpallah.screens.ImageClickListener;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The field is static so the static holder class can read it, and every new adapter overwrites
     * it.
     */
    private static int width;
    private Context mContext;
    private ImageClickListener imgClickListener;
    private List<ImageItem> listImgSRC;

    public ImageAdapter(Context context, List<ImageItem> listImg) {
        mContext = context;
        listImgSRC = listImg;

        width = mContext.getResources().getDisplayMetrics().widthPixels;
        try {
            // The Context must also implement the image click listener, or construction throws.
            imgClickListener = (ImageClickListener) context;
        } catch (ClassCastException castException) {
            // The hosting Activity does not implement the listener interface
            throw new ClassCastException(mContext.toString() + " must implement ImageClickListener");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.imgs_layout, parent, false);
        return new ImagesViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        setUpTypeImage(holder, position);
    }

    @Override
    public int getItemCount() {
        return listImgSRC.size();
    }

    private void setUpTypeImage(RecyclerView.ViewHolder holder, final int position) {
        ImagesViewHolder imagesViewHolder = (ImagesViewHolder) holder;
        // Row data holds drawable resource ids, which Glide loads and center-crops into the square
        // views.
        Glide.with(mContext).load(listImgSRC.get(position).imgLeftSRC)
                .centerCrop()
                .into(imagesViewHolder.imgLeft);

        imagesViewHolder.imgLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reports the row position and the column, 0 for the left image and 1 for the
                // right.
                imgClickListener.imageClickListener(position, 0);
            }
        });

        Glide.with(mContext).load(listImgSRC.get(position).imgRightSRC)
                .centerCrop()
                .into(imagesViewHolder.imgRight);

        imagesViewHolder.imgRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                imgClickListener.imageClickListener(position, 1);
            }
        });
    }


    public static class ImagesViewHolder extends RecyclerView.ViewHolder {

        ImageView imgLeft, imgRight;

        ImagesViewHolder(View v) {
            super(v);
            imgLeft = (ImageView) v.findViewById(R.id.imgLeft);
            // Each image gets half the screen width as both its width and height, so two squares
            // fill a row.
            imgLeft.getLayoutParams().width = width/2;
            imgLeft.getLayoutParams().height = width/2;
            imgRight = (ImageView) v.findViewById(R.id.imgRight);
            imgRight.getLayoutParams().width = width/2;
            imgRight.getLayoutParams().height = width/2;
        }
    }
}
