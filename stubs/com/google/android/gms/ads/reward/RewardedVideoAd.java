// Stand-in for Google Mobile Ads' RewardedVideoAd (no registry here serves it): a load reports
// loaded; once shown, the video reports opened and then closed, with no reward. Only a test's own
// call (rewardNextVideoForTest) makes the next video watched to its end and rewarded.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    /**
     * Static, so the flag applies to whichever instance shows next.
     */
    private static boolean rewardNext;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    /** For tests only: the next video shown is watched to its end and rewarded. */
    public static void rewardNextVideoForTest() {
        rewardNext = true;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        Log.i("RewardedVideoAd", "loadAd " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (listener != null) listener.onRewardedVideoAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) {
            listener.onRewardedVideoAdOpened();
            if (rewardNext) {
                rewardNext = false;
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoCompleted();
                listener.onRewarded(new RewardItem());
            }
            listener.onRewardedVideoAdClosed();
        }
    }
}
