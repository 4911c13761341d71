// Stand-in for AdView of the Google Mobile Ads SDK 19.x. Every load is filled with a blank ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads even when the ad size or ad unit id is unset, whereas the SDK throws
     * IllegalStateException.
     */
    public void loadAd(AdRequest request) {
        handler.post(() -> {
            removeAllViews();
            addView(new View(getContext()));
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }
}
