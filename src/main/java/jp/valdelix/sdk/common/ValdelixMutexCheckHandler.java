package jp.valdelix.sdk.common;

/**
 * ValdelixMutex の待ち条件と完了通知
 */
public interface ValdelixMutexCheckHandler {

    /** true once the wait may end. */
    boolean check();

    /** Called on the mutex thread when the wait ends. */
    void onFinish(boolean result);
}
