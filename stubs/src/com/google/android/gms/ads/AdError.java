// Stand-in for AdError of the Google Mobile Ads SDK 19.x.
package com.google.android.gms.ads;

public class AdError {
}
