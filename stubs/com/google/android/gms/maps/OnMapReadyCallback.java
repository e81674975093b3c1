// Stand-in for Google Play services maps' OnMapReadyCallback: the real maps client only talks to
// the Play services app and its map renderer on a device. Receives the fragment's GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
