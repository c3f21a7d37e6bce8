/*
 * Consume callback, returning the library result with the consumed Purchase object.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

public interface OnConsumeFinishedListener {
    void onConsumeFinished(BillingResult returnCode, Purchase purchase);
}
