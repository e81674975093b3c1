/*
 * Defines the accessor contract for a race record stored through Realm, with sixteen fields, each
 * read by a realmGet$ method and written by a realmSet$ method of the same name and type.
 */
package io.realm;

import br.gov.sp.prodam.taxi.passenger.model.ChatDataMqtt;
import br.gov.sp.prodam.taxi.passenger.model.Driver;
import br.gov.sp.prodam.taxi.passenger.model.GeolocationData;
import br.gov.sp.prodam.taxi.passenger.model.RaceDiscount;

public interface RaceRealmProxyInterface {
    /**
     * Four of the accessors, for chatData, driver, geolocationData and raceDiscount, take or
     * return other model types instead of plain values.
     */
    public ChatDataMqtt realmGet$chatData();
    /**
     * Amounts such as discount, price, minPrice, priceToPay and total are typed as String, so any
     * arithmetic needs parsing first.
     */
    public String realmGet$discount();
    public String realmGet$discountValue();
    public Driver realmGet$driver();
    public GeolocationData realmGet$geolocationData();
    /**
     * id and statusId are the only int fields, while raceId is a separate String identifier.
     */
    public int realmGet$id();
    public String realmGet$message();
    public String realmGet$minPrice();
    public String realmGet$price();
    public String realmGet$priceToPay();
    public RaceDiscount realmGet$raceDiscount();
    public String realmGet$raceId();
    public String realmGet$status();
    public int realmGet$statusId();
    public String realmGet$timeOut();
    public String realmGet$total();
    /**
     * The setters match the getters one to one, so adding a field means adding both methods.
     */
    public void realmSet$chatData(ChatDataMqtt value);
    public void realmSet$discount(String value);
    public void realmSet$discountValue(String value);
    public void realmSet$driver(Driver value);
    public void realmSet$geolocationData(GeolocationData value);
    public void realmSet$id(int value);
    public void realmSet$message(String value);
    public void realmSet$minPrice(String value);
    public void realmSet$price(String value);
    public void realmSet$priceToPay(String value);
    public void realmSet$raceDiscount(RaceDiscount value);
    public void realmSet$raceId(String value);
    public void realmSet$status(String value);
    public void realmSet$statusId(int value);
    public void realmSet$timeOut(String value);
    public void realmSet$total(String value);
}
