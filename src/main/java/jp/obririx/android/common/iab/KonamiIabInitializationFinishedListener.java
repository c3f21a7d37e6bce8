/*
 * A single callback through which billing setup reports whether it succeeded.
 */
package jp.obririx.android.common.iab;

/**
 * isSuccess is true when billing setup finished with response code OK.
 */
public interface KonamiIabInitializationFinishedListener {
    void onInitializationFinished(boolean isSuccess);
}
