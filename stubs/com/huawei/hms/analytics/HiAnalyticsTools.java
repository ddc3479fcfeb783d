// Stand-in for Huawei HMS analytics' HiAnalyticsTools (no registry here serves it): only logs.
package com.huawei.hms.analytics;

import android.util.Log;

public class HiAnalyticsTools {

    public static void enableLog() {
        Log.i("HiAnalytics", "enableLog()");
    }
}
