/*
 * Lists the SDK's error codes, each pairing a numeric value with a fixed English message, and maps
 * a numeric value back to its code.
 */
package jp.valdelix.sdk.common;

/**
 * SDKのエラー定義
 */
public class ValdelixErrors {

    public enum ErrorCode {
        /**
         * The values 1 to 13 are unique, so the lookup in getErrorCode finds at most one match.
         */
        VALDELIX_UNEXPECTED_ERROR(1, "Unexpected error."),
        VALDELIX_NEED_TO_INITIALIZE(2, "The SDK needs to be initialized."),
        VALDELIX_SDK_VERSION_NOT_SUPPORTED(3, "This Android version is not supported."),
        VALDELIX_PARAMETER_ERROR(4, "Parameter error."),
        VALDELIX_NETWORK_ERROR(5, "Network error."),
        VALDELIX_CONTENTS_SERVER_ERROR(6, "Contents server error."),
        VALDELIX_INVALID_CONTENTS_SERVER_STATUS(7, "Invalid contents server status."),
        VALDELIX_AUTH_LOGIN_ERROR(8, "Login error."),
        VALDELIX_NO_AD_CONTENT(9, "No ad content."),
        VALDELIX_AD_TRACKING_LIMITED(10, "Ad tracking is limited."),
        VALDELIX_REWARD_CAN_NOT_USED(11, "Reward can not be used."),
        VALDELIX_APPLICATION_NOT_FOUND(12, "Application not found."),
        VALDELIX_APPLICATION_INSTALL_ERROR(13, "Application install error.");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }

        /**
         * An unknown value gives VALDELIX_UNEXPECTED_ERROR.
         */
        public static ErrorCode getErrorCode(int value) {
            // A linear scan over all the codes. For example, 10 gives
            // VALDELIX_AD_TRACKING_LIMITED, while 0 or 99 fall back to VALDELIX_UNEXPECTED_ERROR,
            // whose own value is 1, so the number passed in is lost.
            for (ErrorCode code : values()) {
                if (code.value == value) {
                    return code;
                }
            }
            return VALDELIX_UNEXPECTED_ERROR;
        }
    }
}
