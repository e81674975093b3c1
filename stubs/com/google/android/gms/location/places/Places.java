// Stand-in for the Play services Places SDK entry point: the real client library only talks to the
// Play services app on a device. GEO_DATA_API is a plain marker for GoogleApiClient.Builder.addApi;
// GeoDataApi answers from the Google Maps web services (see GeoDataApi).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public final class Places {
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }
}
