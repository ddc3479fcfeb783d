// Stand-in for Google Mobile Ads' AdSize (no registry here serves it): a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /**
     * Both sizes are 50 dp high; the SDK's adaptive heights vary by device.
     */
    private static final int BANNER_HEIGHT = 50;
    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, BANNER_HEIGHT);
    }

    public static AdSize getCurrentOrientationInlineAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, BANNER_HEIGHT);
    }
}
