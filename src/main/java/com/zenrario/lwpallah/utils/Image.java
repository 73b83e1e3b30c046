package com.zenrario.lwpallah.utils;

import android.content.Context;

/**
 * Utility class for providing Resource Id for image based on file index numbers
 */
public class Image {
    /**
     * Maps an index to the drawable named "img_" plus that index; returns 0 when no such drawable
     * exists.
     */
    public static int getImageSRC(Context context, int index){
        String res = "img_" +  String.valueOf(index);
        return context.getResources().getIdentifier(res, "drawable", context.getPackageName());
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

}
