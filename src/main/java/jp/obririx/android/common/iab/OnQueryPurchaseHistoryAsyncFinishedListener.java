/*
 * Callback for the purchase history query of one product type, passing the library's result and
 * records unchanged.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

public interface OnQueryPurchaseHistoryAsyncFinishedListener {
    void onQueryPurchaseHistoryAsyncFinished(BillingResult returnCode, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
