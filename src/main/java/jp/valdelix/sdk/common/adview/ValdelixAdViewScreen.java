/*
 * Full-screen ad view that only configures the shared base class: its constructor turns on closing
 * by the back key and marks the ad as full screen.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixListenerContainer;

/**
 * 画面広告を表示するためのクラス。
 *  
 */
@SuppressWarnings("javadoc")
public class ValdelixAdViewScreen extends ValdelixAdViewCore {
    public ValdelixAdViewScreen(Activity activity, ValdelixConstsForSDK.SdkType sdkType,
            ValdelixListenerContainer container) {
        super(activity, sdkType, container);

        // back keyでの画面の閉じを使用する
        setCloseOnBackKey(true);

        // 画面全体を使用するタイプの広告旨を設定
        setIsFullScreen(true);
    }
    
}
