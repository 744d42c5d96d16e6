/* Stand-in for Google Play services' com.google.android.gms.common.api.Status. */
package com.google.android.gms.common.api;

/**
 * Outcome of a call: code 0 is success, a positive code an error (7 network, 13 other).
 */
public final class Status implements Result {

    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + ", statusMessage=" + mStatusMessage + "}";
    }
}
