// Stand-in for IapClient of the Huawei In-App Purchases SDK. It answers like a Huawei store on
// which the user buys nothing: every purchase ends unpaid and nothing is owned.
package com.huawei.hms.iap;

import android.content.Intent;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapClient {

    public static final class PriceType {
        public static final int IN_APP_SUBSCRIPTION = 2;

        private PriceType() {
        }
    }

    IapClient() {
    }

    /**
     * Always reports ready with code 0, whereas the real client fails when no user is signed in.
     */
    public Task<IsEnvReadyResult> isEnvReady() {
        return new Task<>(new IsEnvReadyResult(0));
    }

    public Task<IsSandboxActivatedResult> isSandboxActivated(IsSandboxActivatedReq req) {
        return new Task<>(new IsSandboxActivatedResult());
    }

    /** Products come from billing_catalog.json on the class path. */
    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> found = new ArrayList<>();
        try (InputStream in = IapClient.class.getResourceAsStream("/billing_catalog.json")) {
            JSONArray items = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Matches by product id alone and ignores the request's price type.
                if (req.getProductIds().contains(item.getString("productId"))) {
                    // The item's title fills the subscription group title, which the real service
                    // sets to the group's name.
                    found.add(new ProductInfo(
                            item.getString("productId"),
                            item.getString("price"),
                            item.getLong("price_amount_micros"),
                            item.optString("subscriptionPeriod"),
                            item.optString("freeTrialPeriod"),
                            item.getString("title")));
                }
            }
        } catch (IOException | JSONException e) {
            // A bad catalog throws here instead of reaching a failure listener.
            throw new IllegalStateException("billing_catalog.json cannot be read", e);
        }
        return new Task<>(new ProductInfoResult(found));
    }

    /** The intent's status has no resolution, so the purchase ends unpaid. */
    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        return new Task<>(new PurchaseIntentResult());
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        return new Task<>(new OwnedPurchasesResult(Collections.emptyList()));
    }

    /** No payment screen is ever shown here, so any result is a cancel. */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        return new PurchaseResultInfo(OrderStatusCode.ORDER_STATE_CANCEL);
    }
}
