/*
 * Declares accessors for a Realm-backed location record: a String id, a nested Position, a place
 * id, and two address strings, one formatted and one as typed.
 */
package io.realm;

import br.gov.sp.prodam.taxi.passenger.model.Position;

public interface GeolocationRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public br.gov.sp.prodam.taxi.passenger.model.Position realmGet$position();
    public void realmSet$position(br.gov.sp.prodam.taxi.passenger.model.Position value);
    public String realmGet$placeId();
    public void realmSet$placeId(String value);
    public String realmGet$formattedAddress();
    public void realmSet$formattedAddress(String value);
    public String realmGet$typedAddress();
    public void realmSet$typedAddress(String value);
}
