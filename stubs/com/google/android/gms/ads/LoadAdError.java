// Stand-in for Google Mobile Ads' LoadAdError (no registry here serves it). The stand-in ads never
// fail to load, so nothing creates one; the callers read its message.
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
