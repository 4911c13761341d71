/*
 * Runs the store requests behind PaymentActivity and reports their outcome as LiveData events that
 * the activity observes. Each request sets onLoadingShow to true, then to false in its callback.
 * Values go through postValue, so callbacks and the JavaScript bridge may call in from any thread.
 * Whether a code check succeeded is read afterwards from StoreSharedPreferences rather than from
 * the callback's argument.
 */
package com.solvano.telecominglibrary.store.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.solvano.telecominglibrary.events.SingleLiveEvent
import com.solvano.telecominglibrary.store.manager.StoreManager
import com.solvano.telecominglibrary.store.persistence.StoreSharedPreferences

class PaymentViewModel(app: Application, store: StoreManager) : AndroidViewModel(app) {
    private val store: StoreManager
    val app: Application
    val onFinishActivity: SingleLiveEvent<Void> = SingleLiveEvent()
    val onToastShow: SingleLiveEvent<String> = SingleLiveEvent()
    val onCodeErrorShow: MutableLiveData<Boolean> = MutableLiveData()
    val onLoadingShow: MutableLiveData<Boolean> = MutableLiveData()

    init {
        this.app = app
        this.store = store
    }

    /**
     * Re-checks the code saved in StoreSharedPreferences; if no active subscription results,
     * nothing more is signalled and the store stays open.
     */
    fun checkCode(dsnID: String) {
        onLoadingShow.postValue(true)
        store.checkSubscriptionCode(dsnID, StoreSharedPreferences.getCode(app)) { _ ->
            onLoadingShow.postValue(false)
            if (StoreSharedPreferences.isSubscriptionActive(app)) {
                onFinishActivity.postCall()
            }
        }
    }

    fun purchase(dsnID: String, identifier: String, activity: PaymentActivity) {
        onLoadingShow.postValue(true)
        // A success holding true finishes the activity, and a success holding false shows the
        // default error. A failure shows its message unless its localizedMessage equals the cancel
        // description, so a user who cancels sees no toast.
        store.purchase(dsnID, identifier, activity) { result: Result<Boolean> ->
            onLoadingShow.postValue(false)

            if (result.isSuccess) {
                if (result.getOrNull() == true) {
                    onFinishActivity.postCall()
                } else {
                    onToastShow.postValue(StoreManager.Error.DEFAULT.description)
                }
            }
            result.exceptionOrNull()?.let {
                if (it.localizedMessage != StoreManager.Error.CANCELED.description) {
                    onToastShow.postValue(it.message)
                }
            }

        }
    }

    /**
     * Checks a code typed into the page; if the subscription is still inactive afterwards, the
     * page's code-error hook is triggered.
     */
    fun checkCode(dsnID: String, code: String) {
        onLoadingShow.postValue(true)
        store.checkSubscriptionCode(dsnID, code) { result ->
            onLoadingShow.postValue(false)
            if (StoreSharedPreferences.isSubscriptionActive(app)) {
                onFinishActivity.postCall()
            } else {
                onCodeErrorShow.postValue(true)
            }
        }
    }
}
