/*
 * Callback for the ProductDetails query, delivering one result and the details returned for all
 * requested ids.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface OnGetItemProductDetailsFinishedListener {
    void onGetItemProductDetailsFinished(BillingResult returnCode, List<ProductDetails> productDetailsList);
}
