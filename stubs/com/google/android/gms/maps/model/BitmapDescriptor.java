// Stand-in for Google Play services maps' BitmapDescriptor: the real maps client only talks to the
// Play services app and its map renderer on a device. Names the drawable a marker is drawn with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
