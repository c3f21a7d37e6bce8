/*
 * Callback for the owned-purchases query of one product type, with the list passed unchanged.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface OnGetInventoryFinishedListener {
    void onGetInventoryFinished(BillingResult returnCode, List<Purchase> purchases);
}
