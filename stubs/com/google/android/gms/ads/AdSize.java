// Stand-in for the Google Mobile Ads SDK: banner sizes in dp, fixed and adaptive.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Height grows with the width (50 dp at 320 dp, at most 90 dp) and stays within 15% of the screen height. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        int height = Math.max(50, Math.min(90, Math.round(widthDp / 6.4f)));
        int cap = Math.max(50, Math.round(screenHeightDp(context) * 0.15f));
        return new AdSize(widthDp, Math.min(height, cap));
    }

    public static AdSize getInlineAdaptiveBannerAdSize(int widthDp, int maxHeightDp) {
        return new AdSize(widthDp, maxHeightDp);
    }

    /** At most as tall as the screen in its current orientation. */
    public static AdSize getCurrentOrientationInlineAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(widthDp, screenHeightDp(context));
    }

    private static int screenHeightDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(metrics.heightPixels / metrics.density);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getWidthInPixels(Context context) {
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
