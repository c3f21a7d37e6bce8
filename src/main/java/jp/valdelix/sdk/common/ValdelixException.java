/*
 * Carries SDK failures as a checked exception whose message is either free text or an error code
 * shown with its message and value.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;

/**
 * SDKの例外
 */
public class ValdelixException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValdelixException(ErrorCode errorCode) {
        super(getErrorString(errorCode));
    }

    public ValdelixException(String message) {
        super(message);
    }

    /**
     * "message (code)" of the given error code.
     */
    public static String getErrorString(ErrorCode errorCode) {
        // For example, VALDELIX_NETWORK_ERROR gives "Network error. (5)".
        return errorCode.getMessage() + " (" + errorCode.getValue() + ")";
    }
}
