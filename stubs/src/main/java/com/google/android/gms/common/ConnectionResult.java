/* Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult. */
package com.google.android.gms.common;

/**
 * Why a GoogleApiClient failed to connect. The stand-in client always connects, so none is made
 * by it.
 */
public final class ConnectionResult {

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getErrorCode() {
        return mStatusCode;
    }
}
