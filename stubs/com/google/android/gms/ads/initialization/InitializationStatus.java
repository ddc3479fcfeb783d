// Stand-in for Google Mobile Ads' InitializationStatus (no registry here serves it): the callers
// ignore it, so it holds nothing.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
