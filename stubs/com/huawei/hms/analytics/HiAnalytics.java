// Stand-in for Huawei HMS analytics' HiAnalytics (no registry here serves it): hands out a
// stand-in instance that only logs.
package com.huawei.hms.analytics;

import android.content.Context;

public class HiAnalytics {

    public static HiAnalyticsInstance getInstance(Context context) {
        return new HiAnalyticsInstance();
    }
}
