// Stand-in for Huawei HMS analytics' HiAnalyticsInstance (no registry here serves it): only logs.
package com.huawei.hms.analytics;

import android.util.Log;

public class HiAnalyticsInstance {

    HiAnalyticsInstance() {
    }

    public void setAnalyticsEnabled(boolean enabled) {
        Log.i("HiAnalytics", "setAnalyticsEnabled(" + enabled + ")");
    }
}
