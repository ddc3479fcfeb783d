// Stand-in for Huawei HMS ads' BannerView (no registry here serves it): an empty view that logs
// what it is asked and shows nothing.
package com.huawei.hms.ads.banner;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;

public class BannerView extends View {
    private static final String TAG = "HuaweiBannerView";
    private String adId;

    public BannerView(Context context) {
        super(context);
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setBannerAdSize(BannerAdSize size) {
        Log.i(TAG, "setBannerAdSize(" + size + ")");
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdParam param) {
        Log.i(TAG, "loadAd " + adId + ": no ad is shown");
    }

    public void destroy() {
        Log.i(TAG, "destroy()");
    }
}
