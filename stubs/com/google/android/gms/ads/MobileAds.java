// Stand-in for Google Mobile Ads' MobileAds (no registry here serves it): initialises at once and
// hands out stand-in rewarded video ads.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    private static RequestConfiguration requestConfiguration;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new instance on each call, whereas the SDK hands out a singleton.
        return new RewardedVideoAd();
    }
}
