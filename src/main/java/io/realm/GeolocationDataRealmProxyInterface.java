/*
 * Declares get and set accessors for a Realm-backed record keyed by a String id. It holds origin
 * and destination Geolocation objects and a distance kept as a String.
 */
package io.realm;

import br.gov.sp.prodam.taxi.passenger.model.Geolocation;

public interface GeolocationDataRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public br.gov.sp.prodam.taxi.passenger.model.Geolocation realmGet$origin();
    public void realmSet$origin(br.gov.sp.prodam.taxi.passenger.model.Geolocation value);
    public br.gov.sp.prodam.taxi.passenger.model.Geolocation realmGet$destination();
    public void realmSet$destination(br.gov.sp.prodam.taxi.passenger.model.Geolocation value);
    public String realmGet$distance();
    public void realmSet$distance(String value);
}
