/*
 * Declares accessors for a Realm-backed record that pairs a Geolocation with its creation Date,
 * under a String id.
 */
package io.realm;

import br.gov.sp.prodam.taxi.passenger.model.Geolocation;

import java.util.Date;

public interface GeolocationHistoryRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public Geolocation realmGet$geolocation();
    public void realmSet$geolocation(Geolocation value);
    public Date realmGet$createdAt();
    public void realmSet$createdAt(Date value);
}
