/*
 * Defines the SDK type enum, whose names keep each SDK's caches, logs and preference files apart,
 * and derives the preference key of the SDK-wide init flag.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.util.EncryptionUtils;

/**
 * Base class of the per-SDK constant classes (analysis, recommend, reward).
 */
public class ValdelixConstsForSDK {

    /**
     * SDK種別
     */
    public enum SdkType {
        SDK_VALDELIX("valdelix"),
        SDK_ANALYSIS("analysis"),
        SDK_RECOMMEND("recommend"),
        SDK_REWARD("reward");

        private final String typeName;

        SdkType(String typeName) {
            this.typeName = typeName;
        }

        /**
         * Short name used in cache keys, log lines and preference-file names.
         */
        public String getTypeName() {
            return typeName;
        }
    }

    /**
     * SDK全体の初期化可否フラグ (A-2 の init) のキーの元の値
     */
    public static final String initFlgEncKey = "ValdelixInitFlg";

    /**
     * SDK全体の初期化可否フラグのキー
     * @return SHA-256でハッシュ化したキー
     */
    public static String getSharedPrefKeyInitFlg() {
        // Hashing a fixed name gives the same key on every call, so readers and writers of the
        // flag agree without storing the key.
        return EncryptionUtils.sha256(initFlgEncKey);
    }
}
