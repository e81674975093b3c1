// Stand-in for Google Play services' ConnectionResult: the real client library only talks to the
// Play services app on a device. Carries the error code handed to OnConnectionFailedListener.
package com.google.android.gms.common;

public final class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
