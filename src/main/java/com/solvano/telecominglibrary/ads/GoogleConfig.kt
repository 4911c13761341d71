/*
 * Nullable Google ad unit and app identifiers used by GoogleProvider.
 */
package com.solvano.telecominglibrary.ads

class GoogleConfig(
    val app: String?,
    val interstitial: String?,
    val rewarded: String?,
    val banner: String?
) : AdConfig()
