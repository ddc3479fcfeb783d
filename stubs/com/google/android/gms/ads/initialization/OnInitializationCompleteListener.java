// Stand-in for Google Mobile Ads' initialization callback (no registry here serves it).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
