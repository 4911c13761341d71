/*
 * Wraps the Play Billing client to run a subscription purchase from a payment activity and to
 * verify subscriptions through the injected checkSub callback. The client's purchase listener
 * pushes every update into an unlimited channel, which launchPurchaseFlow reads after opening the
 * billing UI, so results reach the suspended purchase call. SKU details loaded by
 * restoreSubscriptionDetails are kept in skuDetailsList and read by purchase, checkPurchase and
 * retrieveJSONToSend, so they need loading after startConnection and before a purchase. The
 * purchaseRunning flag keeps a second purchase from launching while one is in progress.
 */
package com.solvano.telecominglibrary.store.purchases

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.solvano.telecominglibrary.extensions.isSuccessful
import com.solvano.telecominglibrary.logs.Logger
import com.solvano.telecominglibrary.logs.TelecomingLogger
import com.solvano.telecominglibrary.logs.remote.TelecomingLoggerEndpoint
import com.solvano.telecominglibrary.store.manager.StoreManager
import com.solvano.telecominglibrary.store.models.PurchaseModel
import com.solvano.telecominglibrary.store.models.SubscriptionResponse
import com.solvano.telecominglibrary.store.models.WebSubscription
import com.solvano.telecominglibrary.store.persistence.StoreSharedPreferences
import com.solvano.telecominglibrary.store.ui.PaymentActivity
import com.google.gson.Gson
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * checkSub receives a DSN id and a purchase model and returns a response or null; checkPurchase
 * treats any non-null response as verified, while hasActiveSubscriptionHistory reads its
 * subscription_active flag.
 */
class GMSPurchases(
    private val context: Context,
    private val checkSub: suspend (String, PurchaseModel) -> SubscriptionResponse?
) :
    PurchasesInterface {
    /**
     * Set when purchase launches its coroutine and cleared in that coroutine's finally block;
     * while true, another purchase call launches no flow.
     */
    private var purchaseRunning = false
    /**
     * Holds the SKU resolved by the last purchase call; used as the fallback to check when the
     * store reports the item already owned and no SKU was saved in preferences.
     */
    private var currentSku = ""
    /**
     * Unlimited capacity, so offer from the billing listener does not drop a result while no
     * receiver is waiting; an update that arrives with no purchase pending stays queued and is
     * returned by the next launchPurchaseFlow.
     */
    private val purchaseChannel = Channel<PurchaseResult>(Channel.UNLIMITED)
    /**
     * One listener callback: the response code plus the purchase list, with a null list turned
     * into an empty one.
     */
    data class PurchaseResult(val responseCode: Int, val purchases: List<Purchase>)

    private val billingClient: BillingClient = BillingClient.newBuilder(context)
        .enablePendingPurchases()
        .setListener { billingResult, purchases ->
            purchaseChannel.offer(PurchaseResult(billingResult.responseCode, purchases ?: emptyList()))
        }
        .build()

    /**
     * Replaced as a whole on each successful restoreSubscriptionDetails; purchase builds its flow
     * params from the entry matching the chosen id, which is null when the list is empty or lacks
     * that id.
     */
    private val skuDetailsList = ArrayList<SkuDetails>()
    /**
     * Read once from the client at construction; afterwards it changes only through setReady, not
     * from connection events.
     */
    private var ready: Boolean = billingClient.isReady

    /**
     * Suspends until the acknowledgement callback arrives and resumes with Unit whatever
     * BillingResult comes back; purchases already acknowledged skip the call.
     */
    private suspend fun acknowledge(purchase: Purchase) {
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            suspendCoroutine<Unit> { continuation ->
                billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    object : AcknowledgePurchaseResponseListener {
                        override fun onAcknowledgePurchaseResponse(p0: BillingResult) {
                            continuation.resume(Unit)
                        }
                    }
                )
            }
        }
    }

    override fun isReady(): Boolean {
        return ready
    }

    override suspend fun startConnection() {
        // The isActive check keeps a continuation that is no longer active, such as after
        // cancellation, from being resumed.
        return suspendCancellableCoroutine { continuation ->
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult?) {
                    if (continuation.isActive) {
                        // Success is decided by the isSuccessful extension; any other result fails
                        // the awaiting caller with an exception.
                        if (isSuccessful(billingResult)) {
                            continuation.resume(Unit)
                        } else {
                            continuation.resumeWithException(Exception("Resultado no Ok"))
                        }
                    }
                }

                // Disconnection is not passed to callers and does not change ready.
                override fun onBillingServiceDisconnected() {
                }
            })
        }
    }

    /**
     * Asks checkSub about each subscription history record, with an empty DSN id, zero price and
     * empty currency, and returns true if any response has subscription_active; e.g. three records
     * where only the second comes back active gives true. A non-OK history query gives false.
     */
    private suspend fun hasActiveSubscriptionHistory(): Boolean {
        return suspendCoroutine { continuation ->
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS) { responseCode, purchases ->
                if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) {
                    // checkSub is a suspend function and the history callback is not, so the
                    // checks run in a launched coroutine that resumes the outer continuation when
                    // all are done.
                    GlobalScope.launch {
                        val responses = ArrayList<SubscriptionResponse>()
                        for (purchase in purchases) {
                            // Records for which checkSub returns null are left out and count as
                            // inactive.
                            checkSub("", PurchaseModel("", purchase.sku, purchase.purchaseToken, 0, ""))?.let {
                                responses.add(it)
                            }
                        }
                        continuation.resume(responses.any { it.data.subscription_active })
                    }
                } else {
                    continuation.resume(false)
                }
            }
        }
    }

    /**
     * Opens the billing UI and waits for the next result in the channel; that result is not
     * matched to this call by SKU.
     */
    private suspend fun launchPurchaseFlow(activity: Activity, billingFlowParams: BillingFlowParams): PurchaseResult {
        billingClient.launchBillingFlow(activity, billingFlowParams)
        return purchaseChannel.receive()
    }

    override suspend fun purchase(
        dsnID: String,
        subscriptions: List<String>,
        identifier: String,
        activity: PaymentActivity
    ): Boolean {

        // The literal "undefined" means no identifier was given, so the first loaded SKU is used,
        // or an empty id when none is loaded; e.g. "undefined" with details [a, b] buys a.
        val id =
            if (identifier != "undefined") identifier else skuDetailsList.firstOrNull()?.sku ?: ""
        currentSku = id
        val billingFlowParams =
            BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.firstOrNull { it.sku == id })
                .build()

        TelecomingLogger.getInstance().log("get_purchases", TelecomingLoggerEndpoint.Info)

        return suspendCoroutine { continuation ->
            if (!purchaseRunning) {
                purchaseRunning = true
                GlobalScope.launch {
                    try {
                        try {
                            // An active subscription found in history resumes true without showing
                            // the billing UI; if that check throws, the error is logged and the
                            // flow continues.
                            if (hasActiveSubscriptionHistory()) {
                                continuation.resume(true)
                                return@launch
                            }
                        } catch (e: Exception) {
                            Logger.log(e.localizedMessage)
                        }
                        val response = launchPurchaseFlow(activity, billingFlowParams)
                        when (response.responseCode) {
                            BillingClient.BillingResponseCode.OK -> {
                                val purchase = response.purchases.firstOrNull() ?: return@launch

                                TelecomingLogger.getInstance().log(
                                    "get_purchases_response",
                                    TelecomingLoggerEndpoint.Info,
                                    entityID = purchase.sku,
                                    errorID = "0"
                                )

                                // The purchased SKU is verified through checkPurchase; only a
                                // verified purchase is acknowledged and saved to preferences.
                                val verified = checkPurchase(dsnID, purchase.sku)
                                if (verified) {
                                    acknowledge(purchase)
                                    StoreSharedPreferences.saveSku(context, identifier)
                                }
                                continuation.resume(verified)
                            }

                            // User cancellation is reported as the CANCELED error, so callers can
                            // tell it apart from the DEFAULT failure below.
                            BillingClient.BillingResponseCode.USER_CANCELED -> {
                                continuation.resumeWithException(StoreManager.Error.CANCELED.exception())
                            }

                            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                                // A SKU saved by an earlier verified purchase takes priority; an
                                // empty saved value falls back to the SKU resolved in this call.
                                val sku = StoreSharedPreferences.getSku(context)

                                val skuToCheck = if (sku.isEmpty()) {
                                    currentSku
                                } else {
                                    sku
                                }

                                TelecomingLogger.getInstance().log(
                                    "get_purchases_response",
                                    TelecomingLoggerEndpoint.Info,
                                    errorID = "0",
                                    errorDescription = "Already Owned"
                                )
                                // Reloads SKU details first because checkPurchase resumes false
                                // unless skuDetailsList holds an entry for the SKU being checked.
                                restoreSubscriptionDetails(subscriptions)
                                continuation.resume(checkPurchase(dsnID, skuToCheck))
                            }

                            else -> {
                                // Any other response code fails the caller with the DEFAULT error;
                                // the code itself goes only to the log.
                                continuation.resumeWithException(StoreManager.Error.DEFAULT.exception())

                                TelecomingLogger.getInstance().log(
                                    "get_purchases_error",
                                    TelecomingLoggerEndpoint.Info,
                                    errorID = "1001",
                                    errorDescription = response.responseCode.toString()
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // errors past this point are swallowed
                    } finally {
                        // Runs on every exit path, including the early return after a history hit,
                        // so a later purchase can start.
                        purchaseRunning = false
                    }
                }
            }
        }
    }

    /**
     * An empty id falls back to the history check. Otherwise the SKU must be both in the loaded
     * details and among the client's current subscription purchases before checkSub is asked; true
     * means checkSub returned non-null.
     */
    override suspend fun checkPurchase(dsnID: String, id: String): Boolean {
        if (id.isEmpty()) {
            return hasActiveSubscriptionHistory()
        }
        return suspendCoroutine { continuation ->
                GlobalScope.launch {
                    val purchases =
                        billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                    val skuToFind =
                        if (id.isNotEmpty()) {
                            id
                        } else {
                            StoreSharedPreferences.getSku(context)
                        }
                    // Details supply the price micros and currency sent in the model, so without
                    // them the result is false even if the purchase exists.
                    val details = skuDetailsList.firstOrNull { it.sku == skuToFind }

                    if (purchases.responseCode != BillingClient.BillingResponseCode.OK || details == null) {
                        continuation.resume(false)
                    } else {
                        // When no owned purchase has this SKU, the coroutine resumes false and
                        // returns here, so the first call below always finds a match.
                        purchases.purchasesList.firstOrNull { it.sku == skuToFind } ?: run {
                            continuation.resume(false)
                            return@launch
                        }

                        val purchasesMatched = purchases.purchasesList.first { it.sku == skuToFind }
                        // The model carries the purchase token plus price in micros, e.g. a price
                        // of 4.99 arrives as 4990000, together with its currency code.
                        val match = PurchaseModel(
                            "",
                            purchasesMatched.sku,
                            purchasesMatched.purchaseToken,
                            details.priceAmountMicros,
                            details.priceCurrencyCode
                        )
                        val response = checkSub(dsnID, match)
                        continuation.resume(response != null)
                    }
                }
        }
    }

    /**
     * Replaces skuDetailsList only on an OK response; a failed query keeps the previous details
     * and throws an exception carrying the DISCONNECTED description.
     */
    override suspend fun restoreSubscriptionDetails(subscriptions: List<String>) {
        return suspendCoroutine { continuation ->
            val params =
                SkuDetailsParams.newBuilder().setSkusList(subscriptions)
                    .setType(BillingClient.SkuType.SUBS).build()

            billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The lambda parameter shadows the field, so this. is needed to reach the
                    // stored list.
                    this.skuDetailsList.clear()
                    this.skuDetailsList.addAll(skuDetailsList)

                    continuation.resume(Unit)
                } else {
                    continuation.resumeWithException(Exception(StoreManager.Error.DISCONNECTED.description))
                }
            }
        }
    }

    /**
     * Reads the client's cached subscription purchases synchronously and returns the SKU of the
     * first whose purchaseTime is later than the current clock, or an empty string when none
     * qualifies.
     */
    override fun retrieveIdentifierOfPossiblePurchaseActive(): String {
        var identifer = ""

        val purchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS)

        val firstOfTheOnThatNotExpired = purchases.purchasesList.firstOrNull {
            it.purchaseTime > Date().time
        }

        identifer = firstOfTheOnThatNotExpired?.sku ?: ""
        return identifer
    }

    /**
     * Serializes with Gson a WebSubscription built from each loaded SKU detail whose SKU is in
     * identifiers; identifiers with no loaded detail are skipped, so an empty details list yields
     * "[]".
     */
    override fun retrieveJSONToSend(identifiers: List<String>): String {
        return Gson().toJson(skuDetailsList.filter { identifiers.contains(it.sku) }.map {
            WebSubscription.Builder().get(
                it
            )
        })
    }

    /**
     * isReady returns whatever was last set here, or the client's readiness at construction if
     * this was never called.
     */
    override fun setReady(ready: Boolean) {
        this.ready = ready
    }
}
