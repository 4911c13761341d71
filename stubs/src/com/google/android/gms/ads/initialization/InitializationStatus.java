// Stand-in for InitializationStatus of the Google Mobile Ads SDK 19.x.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
