/*
 * Operations each ad backend implements for AdsManager to delegate to.
 */
package com.solvano.telecominglibrary.ads

import android.view.ViewGroup

interface IAdProvider{
    fun loadBanner(id: String, inView: ViewGroup)
    fun loadInterstitial(id: String)
    fun show(adRewarded: (reward: Boolean) -> Unit)
}
