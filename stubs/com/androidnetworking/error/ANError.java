// Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking): request error.
package com.androidnetworking.error;

/**
 * A failed request. errorCode is the HTTP status (0 when no reply arrived), errorBody the reply text
 * (null when no reply arrived) and errorDetail one of "connectionError", "responseFromServerError",
 * "parseError" or "requestError".
 */
public class ANError extends Exception {

    private static final long serialVersionUID = 1L;

    public static final String CONNECTION_ERROR = "connectionError";
    public static final String RESPONSE_FROM_SERVER_ERROR = "responseFromServerError";
    public static final String PARSE_ERROR = "parseError";
    public static final String REQUEST_ERROR = "requestError";

    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;

    public ANError(String errorDetail, int errorCode, String errorBody, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    @Override
    public String toString() {
        return "ANError{errorCode=" + errorCode + ", errorDetail=" + errorDetail
                + ", errorBody=" + errorBody + (getCause() != null ? ", cause=" + getCause() : "") + "}";
    }
}
