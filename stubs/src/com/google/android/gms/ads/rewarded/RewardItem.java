// Stand-in for RewardItem of the Google Mobile Ads SDK 19.x.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
