// Stand-in for Google Mobile Ads' RewardItem (no registry here serves it): the reward of a watched
// video; the callers read nothing from it.
package com.google.android.gms.ads.reward;

public class RewardItem {
}
