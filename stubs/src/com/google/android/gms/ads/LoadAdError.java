// Stand-in for LoadAdError of the Google Mobile Ads SDK 19.x.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
