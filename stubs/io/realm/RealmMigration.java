// Stand-in for the Realm library's RealmMigration (in-memory, for running off a device).
package io.realm;

/** Called once when a Realm is opened with a schema version higher than the stored one. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
