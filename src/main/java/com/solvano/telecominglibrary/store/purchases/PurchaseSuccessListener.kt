/*
 * Drives the purchase once its intent is created. If the result status offers a resolution, it
 * launches that screen on the activity and registers a callback there. The callback resumes the
 * waiting purchase coroutine with the parsed purchase result. Otherwise the purchase resolves to
 * false.
 */
package com.solvano.telecominglibrary.store.purchases

import com.solvano.telecominglibrary.store.ui.PaymentActivity
import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.entity.PurchaseIntentResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class PurchaseSuccessListener(
    private val continuation: Continuation<Boolean>,
    private val purchases: HMSPurchases,
    productID: String, //unused
    private val activity: PaymentActivity,
    private val dsnID: String,
) : OnSuccessListener<PurchaseIntentResult> {
    override fun onSuccess(result: PurchaseIntentResult) {
        result.status.apply {
            if (hasResolution()) {
                startResolutionForResult(activity, purchases.resultRequestCode)
                activity.onResult = { requestCode, resultCode, data ->
                    GlobalScope.launch {
                        // A missing result intent, or a request code other than resultRequestCode,
                        // ends the purchase as false.
                        if (data == null || requestCode != purchases.resultRequestCode) {
                            continuation.resume(false)
                        } else
                            continuation.resume(purchases.handlePurchaseResult(dsnID, data, activity))
                    }
                }
            } else {
                continuation.resume(false)
            }
        }
    }
}
