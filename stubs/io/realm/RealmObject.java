// Stand-in for the Realm library's RealmObject (in-memory, for running off a device).
package io.realm;

/** Base class a model may extend instead of implementing RealmModel. */
public abstract class RealmObject implements RealmModel {

    /**
     * Removes a stored object from its Realm; must run inside a write transaction. Objects that are
     * not stored (or were already removed) are left alone.
     */
    public static <E extends RealmModel> void deleteFromRealm(E object) {
        RealmStore.deleteObject(object);
    }
}
