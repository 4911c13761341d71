/*
 * Ends a pending purchase when creating the purchase intent fails, first showing the error message
 * as a long toast.
 */
package com.solvano.telecominglibrary.store.purchases

import android.widget.Toast
import com.solvano.telecominglibrary.store.ui.PaymentActivity
import com.huawei.hmf.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class PurchaseFailureListener(
    private val continuation: Continuation<Boolean>,
    private val purchases: HMSPurchases,
    productID: String, //unused
    activity: PaymentActivity,
    dsnID: String,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Toast.makeText(purchases.context, e.localizedMessage, Toast.LENGTH_LONG).show()
        // Resuming with the exception makes the suspended purchase call throw rather than return
        // false.
        continuation.resumeWithException(e)
    }
}
