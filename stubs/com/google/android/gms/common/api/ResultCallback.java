// Stand-in for Google Play services' ResultCallback: the real client library only talks to the
// Play services app on a device. Receives a PendingResult's result on the main thread.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
