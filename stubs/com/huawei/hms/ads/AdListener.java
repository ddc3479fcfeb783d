// Stand-in for Huawei HMS ads' AdListener (no registry here serves it): banner callbacks, empty by
// default. The stand-in banner never calls them.
package com.huawei.hms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailed(int errorCode) {
    }

    public void onAdLeave() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
