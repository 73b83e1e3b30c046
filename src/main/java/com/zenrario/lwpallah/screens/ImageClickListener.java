package com.zenrario.lwpallah.screens;

/**
 * Implemented by the activity hosting the gallery. side is 0 for the left image of the row, 1 for
 * the right one.
 */
public interface ImageClickListener {
    /**
     * MainActivity turns this into background index position * 2 + side.
     */
    void imageClickListener(int position, int side);
}
