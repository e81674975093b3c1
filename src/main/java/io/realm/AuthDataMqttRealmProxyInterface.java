/*
 * Declares get and set accessors for the id, user and password of a Realm-backed object.
 */
package io.realm;

public interface AuthDataMqttRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$user();
    public void realmSet$user(String value);
    public String realmGet$password();
    public void realmSet$password(String value);
}
