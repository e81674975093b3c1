/*
 * Declares paired get and set accessors for a Realm-backed chat connection record. It holds an int
 * id, a connection URL, read and write topics, and a nested AuthDataMqtt object that carries the
 * user and password.
 */
package io.realm;

import br.gov.sp.prodam.taxi.passenger.model.AuthDataMqtt;

public interface ChatDataMqttRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$connURL();
    public void realmSet$connURL(String value);
    public String realmGet$readTopic();
    public void realmSet$readTopic(String value);
    public String realmGet$writeTopic();
    public void realmSet$writeTopic(String value);
    public br.gov.sp.prodam.taxi.passenger.model.AuthDataMqtt realmGet$authData();
    public void realmSet$authData(br.gov.sp.prodam.taxi.passenger.model.AuthDataMqtt value);
}
