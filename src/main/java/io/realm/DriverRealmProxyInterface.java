/*
 * Declares paired get and set accessors for a Realm-backed driver record keyed by an int id.
 * Besides plain strings such as name, phone, car plate, model, colour and photo, it links to other
 * model objects: a Rating, a GeolocationData and a Geolocation stored as addressAcceptedRace.
 */
package io.realm;

import br.gov.sp.prodam.taxi.passenger.model.Geolocation;
import br.gov.sp.prodam.taxi.passenger.model.GeolocationData;
import br.gov.sp.prodam.taxi.passenger.model.Rating;

public interface DriverRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$taxiDriverId();
    public void realmSet$taxiDriverId(String value);
    public String realmGet$displayName();
    public void realmSet$displayName(String value);
    public String realmGet$phoneNumber();
    public void realmSet$phoneNumber(String value);
    public String realmGet$carLicensePlate();
    public void realmSet$carLicensePlate(String value);
    public String realmGet$carModel();
    public void realmSet$carModel(String value);
    public String realmGet$carColor();
    public void realmSet$carColor(String value);
    public Rating realmGet$rating();
    public void realmSet$rating(Rating value);
    /**
     * The average is held as a String, not a number, so any arithmetic on it needs parsing first.
     */
    public String realmGet$average();
    public void realmSet$average(String value);
    public String realmGet$photo();
    public void realmSet$photo(String value);
    public GeolocationData realmGet$geolocationData();
    public void realmSet$geolocationData(GeolocationData value);
    public Geolocation realmGet$addressAcceptedRace();
    public void realmSet$addressAcceptedRace(Geolocation value);
}
