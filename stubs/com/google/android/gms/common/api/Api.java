// Stand-in for Google Play services' Api token (LocationServices.API, Places.GEO_DATA_API): the real
// client library only talks to the Play services app on a device. Here an Api is a plain marker
// that GoogleApiClient.Builder.addApi accepts.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
