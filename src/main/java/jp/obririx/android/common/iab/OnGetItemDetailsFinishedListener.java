/*
 * Callback for the legacy SkuDetails query, carrying the library's result and details list
 * unchanged.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface OnGetItemDetailsFinishedListener {
    void onGetItemDetailsFinished(BillingResult returnCode, List<SkuDetails> skuDetailsList);
}
