/*
 * Static helpers that read orientation and display size from a Context's resources.
 */
package com.velvevia.lagurepvblik.fulloffline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's width when held in portrait: the shorter side of the display, in pixels.
     */
    static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Display metrics follow the current rotation. For example, 1920×1080 in landscape gives
        // 1080, the same as portrait.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
