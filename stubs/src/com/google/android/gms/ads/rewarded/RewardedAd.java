// Stand-in for RewardedAd of the Google Mobile Ads SDK 19.x. Every load is filled with a blank ad;
// watching it earns one reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        handler.post(() -> {
            loaded = true;
            callback.onRewardedAdLoaded();
        });
    }

    /** A loaded ad shows once; any other show fails to show. */
    public void show(Activity activity, RewardedAdCallback callback) {
        boolean showing = loaded;
        loaded = false;
        handler.post(() -> {
            if (!showing) {
                callback.onRewardedAdFailedToShow(new AdError());
                return;
            }
            callback.onRewardedAdOpened();
            callback.onUserEarnedReward(new RewardItem() {
                @Override
                public String getType() {
                    return "coins";
                }

                @Override
                public int getAmount() {
                    return 1;
                }
            });
            callback.onRewardedAdClosed();
        });
    }
}
