package com.solvano.telecominglibrary.store.purchases

import android.content.Context
import android.content.Intent
import android.util.Log
import com.solvano.telecominglibrary.store.models.PurchaseModel
import com.solvano.telecominglibrary.store.models.SubscriptionResponse
import com.solvano.telecominglibrary.store.models.WebSubscription
import com.solvano.telecominglibrary.store.ui.PaymentActivity
import com.google.gson.Gson
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.ProductInfo
import kotlin.coroutines.suspendCoroutine

/**
 * Implements the store contract on the Huawei IAP client, with subscription state decided remotely
 * by checkSub.
 */
internal class HMSPurchases(
    internal val context: Context,
    private val checkSub: suspend (String, PurchaseModel) -> SubscriptionResponse?
) : PurchasesInterface {

    /**
     * The IAP client is created on first use, not when this object is built.
     */
    private val clientLazy = lazy { Iap.getIapClient(context) }
    private val client
        inline get() = clientLazy.value
    private val logTag = "HUAWEI PAYMENTS"

    /**
     * PurchaseSuccessListener compares the returned request code to this value, so both must stay
     * the same.
     */
    internal val resultRequestCode = 500

    /**
     * List with the retrieved [ProductInfo]
     */
    private var productsInfo: List<ProductInfo> = listOf()

    private var ready = true

    /**
     * This is a kind of "wrapper" function used to check if the HMS core is available and env for make IAPs at that moment.
     * Any exception while checking counts as not available.
     */
    suspend fun canUseHMS(): Boolean = try {
        // Only return code 0 counts as ready. Any other code, or a thrown exception, gives false.
        client.isEnvReady().suspend(context) { it.returnCode == 0 }
    } catch (e: Exception) {
        false
    }

    /**
     * Function which retrieves the list of the owned purchases from the account, the first [PurchaseModel]
     * found is passed with [k] to [checkSub], whose response tells if it is active
     */
    override suspend fun checkPurchase(k: String, identifier: String): Boolean = client.purchasesRecord().suspend(context) {
        // Only the first owned purchase is checked. An empty record list gives false.
        it.inAppPurchaseDataList.firstOrNull()?.let { itPurchase ->
            val itPurchaseModel = PurchaseModel(InAppPurchaseData(itPurchase))
            // A null response, or one without data, counts as an inactive subscription.
            checkSub(k, itPurchaseModel)?.data?.subscription_active ?: false
        } ?: false
    }

    override fun isReady() = ready

    /**
     * Function used to start the HUAWEI Purchase Flow
     */
    override suspend fun purchase(dsnID: String, subscriptions: List<String>, identifier: String, activity: PaymentActivity): Boolean =
        suspendCoroutine { continuation ->
            val purchaseSuccessListener = PurchaseSuccessListener(continuation, this, identifier, activity, dsnID)
            client.purchaseIntent(identifier).addOnSuccessListener(purchaseSuccessListener).addOnFailureListener(PurchaseFailureListener(continuation, this, identifier, activity, dsnID))
        }

    /**
     * Once the user finish the pay flow this are the things which are required to analyse the result and react to
     */
    internal suspend fun handlePurchaseResult(dsnID: String, data: Intent, activity: PaymentActivity): Boolean =
        Iap.getIapClient(activity).parsePurchaseResultInfoFromIntent(data)?.let {
            when (it.returnCode) {
                // success, or the product is already owned
                0, 60051 -> {
                    // dsnID is passed as the key for checkSub. The identifier argument is not read
                    // by checkPurchase.
                    checkPurchase(dsnID, "")
                }

                else -> false
            }
        } ?: false

    override suspend fun restoreSubscriptionDetails(subscriptions: List<String>) {
        client.productsInfo(subscriptions).suspend(context) {
            // This replaces the cached list. retrieveJSONToSend only sees products fetched by the
            // latest call.
            productsInfo = it.productInfoList
        }
    }

    override suspend fun startConnection() {
        client.isEnvReady().suspend(context) {
            Log.d(logTag, it.toString())
        }
    }

    /**
     * This method returns, as JSON, the WebSubscription objs of the retrieved products with the given identifiers
     */
    override fun retrieveJSONToSend(identifiers: List<String>): String {
        // If nothing has been fetched or nothing matches, this returns an empty JSON array.
        return Gson().toJson(productsInfo.filter {
            identifiers.contains(it.productId)
        }.map {
            WebSubscription.Builder()[it]
        })
    }

    override fun setReady(value: Boolean) {
        this.ready = value
    }

    /**
     * HMS keeps no pending identifier here, so callers always get an empty string.
     */
    override fun retrieveIdentifierOfPossiblePurchaseActive(): String = ""
}
