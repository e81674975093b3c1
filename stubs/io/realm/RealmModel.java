// Stand-in for the Realm library's RealmModel (in-memory, for running off a device).
package io.realm;

/** Marker for classes stored in a Realm. */
public interface RealmModel {
}
