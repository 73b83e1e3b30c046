/*
 * Pairs the left and right image resources shown in one grid row.
 */
package com.zenrario.lwpallah.utils;

public class ImageItem {
    int imgLeftSRC;

    int imgRightSRC;

    public ImageItem(int leftSRC, int rightSRC) {
        imgLeftSRC = leftSRC;
        imgRightSRC = rightSRC;
    }
}
