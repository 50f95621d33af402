// Stand-in for com.google.android.gms.common.api.ApiException (Google Play services), written for
// this project. The message reads "<status code>: <text>".
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    /**
     * Lacks the SDK's getStatusCode; the code is only in the message.
     */
    public ApiException(int statusCode, String text) {
        super(statusCode + ": " + text);
    }
}
