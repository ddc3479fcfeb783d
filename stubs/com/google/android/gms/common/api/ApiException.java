// Stand-in for Google Play services' ApiException (no registry here serves it): a failed call,
// with its status code in the message.
package com.google.android.gms.common.api;

/**
 * Has no getStatusCode, unlike Play services' ApiException.
 */
public class ApiException extends Exception {

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
