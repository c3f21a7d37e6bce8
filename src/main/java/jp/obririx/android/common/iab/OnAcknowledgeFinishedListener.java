/*
 * Callback for an acknowledge result, from a direct or automatic acknowledgement.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;

public interface OnAcknowledgeFinishedListener {
    void onAcknowledgeFinished(BillingResult returnCode);
}
