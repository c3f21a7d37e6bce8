/*
 * Callback receiving the library's result for a transactional in-app message request.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.InAppMessageResult;

public interface OnShowInAppMessageFinishedListener {
    void onShowInAppMessageFinished(InAppMessageResult inAppMessageResult);
}
