// Stand-in for Google Play services' Result: the real client library only talks to the Play
// services app on a device. Anything a PendingResult delivers carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
