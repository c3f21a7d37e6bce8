/*
 * Purchase-flow callback; purchase is null when the library sends no list.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

public interface OnBuyFinishedListener {
    void onBuyFinished(BillingResult returnCode, Purchase purchase);
}
