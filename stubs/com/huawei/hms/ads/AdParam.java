// Stand-in for Huawei HMS ads' AdParam (no registry here serves it): an empty ad request.
package com.huawei.hms.ads;

public class AdParam {

    private AdParam() {
    }

    public static class Builder {
        public AdParam build() {
            return new AdParam();
        }
    }
}
