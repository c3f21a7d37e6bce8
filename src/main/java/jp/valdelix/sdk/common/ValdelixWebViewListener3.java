/*
 * Adds notifications for when the ad screen starts and stops using sound.
 */
package jp.valdelix.sdk.common;

/**
 * 第二形式にサウンド使用の通知を加えたもの
 */
public interface ValdelixWebViewListener3 extends ValdelixWebViewListener2 {

    void onSoundUseStarted(ValdelixListenerContainer container);

    void onSoundUseFinished(ValdelixListenerContainer container);
}
