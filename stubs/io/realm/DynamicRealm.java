// Stand-in for the Realm library's DynamicRealm (in-memory, for running off a device).
package io.realm;

/** The untyped view of a Realm handed to a migration; only its schema is reachable. */
public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
