// Stand-in for Google Play services maps' BitmapDescriptorFactory: the real maps client only talks
// to the Play services app and its map renderer on a device.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
