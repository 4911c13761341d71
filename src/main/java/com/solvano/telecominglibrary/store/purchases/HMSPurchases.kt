package com.solvano.telecominglibrary.store.purchases

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.solvano.telecominglibrary.store.models.FreePeriod
import com.solvano.telecominglibrary.store.models.PurchaseModel
import com.solvano.telecominglibrary.store.models.SubscriptionResponse
import com.solvano.telecominglibrary.store.models.WebSubscription
import com.solvano.telecominglibrary.store.ui.PaymentActivity
import com.google.gson.Gson
import com.huawei.hmf.tasks.Task
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.IsSandboxActivatedReq
import com.huawei.hms.iap.entity.IsSandboxActivatedResult
import com.huawei.hms.iap.entity.OrderStatusCode
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.ProductInfoResult
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.huawei.hms.support.api.client.Result
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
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

operator fun WebSubscription.Builder.get(productInfo: ProductInfo): WebSubscription =
    WebSubscription(
        productInfo.subPeriod.subscriptionPeriod(),
        productInfo.subFreeTrialPeriod.freeSubscriptionPeriod(),
        productInfo.microsPrice,
        productInfo.productId,
        productInfo.subGroupTitle,
        productInfo.price
    )

fun PurchaseModel(data: InAppPurchaseData): PurchaseModel =
    PurchaseModel(
        subscriptionIdentifier = data.subscriptionId,
        identifier = data.productId,
        purchaseToken = data.purchaseToken,
        price = data.price,
        currencyCode = data.currency
    )

fun IapClient.isSandbox(): Task<IsSandboxActivatedResult> =
    this.isSandboxActivated(IsSandboxActivatedReq())

fun IapClient.productsInfo(productIds: List<String>): Task<ProductInfoResult> =
    this.obtainProductInfo(ProductInfoReq().get(productIds))

fun IapClient.purchaseIntent(productId: String): Task<PurchaseIntentResult> =
    this.createPurchaseIntent(PurchaseIntentReq().get(productId = productId))

fun IapClient.purchasesRecord(): Task<OwnedPurchasesResult> {
    val ownedPurchasesReq = OwnedPurchasesReq().apply {
        // Only subscriptions are requested, so one-off in-app products are not returned by this
        // query.
        priceType = IapClient.PriceType.IN_APP_SUBSCRIPTION
    }
    return this.obtainOwnedPurchases(ownedPurchasesReq)
}

fun ProductInfoReq.get(identifiers: List<String>) = apply {
    this.productIds = identifiers
    this.priceType = IapClient.PriceType.IN_APP_SUBSCRIPTION
}

fun PurchaseIntentReq.get(
    type: Int = IapClient.PriceType.IN_APP_SUBSCRIPTION,
    productId: String?
) = apply {
    this.productId = productId
    this.priceType = type
    // This payload string is sent with every purchase intent.
    this.developerPayload = "test"
}

/**
 * Any return code other than success or cancel, including pending states, is reported as a
 * failure.
 */
fun PurchaseResultInfo.toastTitle(): String = when (this.returnCode) {
    OrderStatusCode.ORDER_STATE_SUCCESS -> "Pay successful"
    OrderStatusCode.ORDER_STATE_CANCEL -> "Pay cancelled"
    else -> "Pay failed"
}

// Parses a period such as "P1W": the leading digit is the quantity, the last letter the unit
fun String?.freeSubscriptionPeriod(): FreePeriod {

    val period = if (this != null) {
        this.removePrefix("P").run {
            // An unknown or missing unit letter falls back to 0, the same value as days.
            val subs = when (this.lastOrNull() ?: ' ') {
                'D' -> 0
                'W' -> 1
                'M' -> 2
                'Y' -> 3
                else -> 0
            }
            FreePeriod(
                numberOfUnits = firstOrNull()?.toString()?.toInt() ?: 0,
                unit = subs
            )
        }
    } else {
        // A null period means no free trial, which is encoded as quantity 0 and unit 0.
        FreePeriod(
            numberOfUnits = 0,
            unit = 0
        )
    }
    return period
}

// Maps the unit letter at the end of the period to 0 (day), 1 (week), 2 (month) or 3 (year)
fun String.subscriptionPeriod(): Int = when (this.lastOrNull() ?: ' ') {
    'D' -> 0
    'W' -> 1
    'M' -> 2
    'Y' -> 3
    else -> 0
}


/**
 * Bridges a callback-based Task into a suspend call. The coroutine resumes exactly once, either
 * with the result of b applied to the successful value or with the failure exception.
 */
suspend inline fun <T: Result, P> Task<T>.suspend(
    c: Context,
    crossinline b: suspend (task: T) -> P
) =
    suspendCoroutine<P> { cont ->
        addOnSuccessListener { it ->
            GlobalScope.launch {
                // b is a suspend function, so it cannot run inside the plain success callback; it
                // runs in a new coroutine and its return value resumes the caller.
                cont.resume(b.invoke(it))
            }
        }
            .addOnFailureListener {
                // The failure message is shown to the user before the exception is rethrown to the
                // suspended caller, so it must run on a thread that can show a Toast.
                Toast.makeText(c, it.localizedMessage, Toast.LENGTH_LONG).show()
                cont.resumeWithException(it)
            }
    }
