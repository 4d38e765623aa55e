/*
 * Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads), which no registry serves.
 * Here it is a width and a height in dp; SMART_BANNER is full width (-1) and automatic height (-2).
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
