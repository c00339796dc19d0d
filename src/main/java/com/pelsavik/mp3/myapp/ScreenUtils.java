/*
 * Static helpers that read the current resources' configuration and display metrics for layout
 * decisions; the private constructor keeps the class from being instantiated.
 */
package com.pelsavik.mp3.myapp;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size values of screenLayout rise from small to xlarge, so this matches both large
        // and xlarge screens.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in portrait, its shorter side, in pixels.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
