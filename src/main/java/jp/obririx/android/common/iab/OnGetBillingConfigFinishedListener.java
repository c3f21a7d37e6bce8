/*
 * Callback for the billing config query, passing the library's result and config unchanged.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingResult;

public interface OnGetBillingConfigFinishedListener {
    void onGetBillingConfigFinished(BillingResult returnCode, BillingConfig billingConfig);
}
