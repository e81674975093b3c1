// Stand-in for Google Play services' LocationServices: the real client library only talks to the
// Play services app on a device. API is a plain marker for GoogleApiClient.Builder.addApi; the fused
// client answers from Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
