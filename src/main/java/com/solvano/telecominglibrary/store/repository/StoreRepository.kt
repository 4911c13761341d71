package com.solvano.telecominglibrary.store.repository

import android.content.Context
import com.solvano.telecominglibrary.store.models.CheckCodeResponse
import com.solvano.telecominglibrary.store.models.InitialResponse
import com.solvano.telecominglibrary.store.models.SubscriptionResponse

/** Interface for Store Repositories
 *
 *  Implementation must supply all methods, in documentation markdown heading
 *  is what each method actually does.
 *  Store Repositories provide interaction with server and its models
 */
interface StoreRepository {

    /**
     * One tag per request kind, so cancelRequest can stop a single pending request without
     * touching the others.
     */
    enum class TAG {
        /**
         * Tag for checkInit requests.
         */
        CHECK_INIT,
        /**
         * Tag for checkCode requests.
         */
        CHECK_CODE,
        /**
         * Tag for setFirebaseToken requests.
         */
        FIREBASE,
        /**
         * Tag for checkSubCode requests.
         */
        CHECK_SUB_CODE,
        /**
         * Tag for checkSub requests.
         */
        CHECK_SUB
    }

    /** Each request has a particular tag to cancel or not a single request.
     */
    fun cancelRequest(tag: TAG)

    /** Initial check method.
     */
    fun checkInit(campaign: Map<String, String>?, context: Context, identifier: String, callback: (Result<InitialResponse>) -> Unit)

    /** Subscription check method.
     */
    fun checkSub(dsnID: String, subID: String, subscriptionId: String, token: String, price: Long, currencyCode: String, identifier: String, website: String, callback: (Result<SubscriptionResponse>) -> Unit)

    /** Subscription check method from payment code.
     */
    fun checkSubCode(dsnID: String, code: String, identifier: String, website: String, callback: (Result<SubscriptionResponse>) -> Unit)

    /** General code check method.
     */
    fun checkCode(code: String, service: String, callback: (Result<CheckCodeResponse>) -> Unit)

    /** Method for sending the Firebase token.
     */
    fun setFirebaseToken(tries: Int, fbIdentifier: String, afIdentifier: String, callback: (Boolean) -> Unit)
}
