package com.solvano.telecominglibrary.store.purchases

import android.content.Context
import android.widget.Toast

import com.solvano.telecominglibrary.store.models.FreePeriod
import com.solvano.telecominglibrary.store.models.PurchaseModel
import com.solvano.telecominglibrary.store.models.WebSubscription
import com.huawei.hmf.tasks.Task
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

fun WebSubscription.Builder.get(productInfo: ProductInfo): WebSubscription =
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
        subscriptionID = data.subscriptionId,
        productId = data.productId,
        token = data.purchaseToken,
        price = data.price,
        currency = data.currency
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
                quantity = firstOrNull()?.toString()?.toInt() ?: 0,
                subscriptionPeriod = subs
            )
        }
    } else {
        // A null period means no free trial, which is encoded as quantity 0 and unit 0.
        FreePeriod(
            quantity = 0,
            subscriptionPeriod = 0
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
