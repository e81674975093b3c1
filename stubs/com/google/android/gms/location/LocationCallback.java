// Stand-in for Google Play services' LocationCallback: the real client library only talks to the
// Play services app on a device. Receives each fix forwarded by FusedLocationProviderClient.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
