/*
 * Supplies the ad settings a banner needs: an adaptive size that follows the width it is given,
 * and a request configuration that caps the content rating of the ads served.
 */
package mic.app.gastosdiarios.google;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.RequestConfiguration;

/**
 * Banner size and request settings for the ads SDK.
 */
public class AdMob {

    private final Context context;

    public AdMob(Context context) {
        this.context = context;
    }

    /** Adaptive banner as wide as the container, or the screen when it is not laid out yet. */
    public AdSize getBannerSize(int containerWidthPx) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int widthPx = containerWidthPx > 0 ? containerWidthPx : metrics.widthPixels;
        // The size is asked for in dp, so pixels are divided by the screen density; for example,
        // 1080 px at density 2.75 gives 392 dp after the cast.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, (int) (widthPx / metrics.density));
    }

    /**
     * Callers apply this configuration to limit served ads to the general-audience rating.
     */
    public RequestConfiguration requestConfiguration() {
        return new RequestConfiguration.Builder()
                .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                .build();
    }
}
