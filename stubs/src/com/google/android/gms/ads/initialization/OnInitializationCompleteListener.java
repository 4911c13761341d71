// Stand-in for OnInitializationCompleteListener of the Google Mobile Ads SDK 19.x.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
