// Stand-in for the Realm library's Sort (in-memory, for running off a device).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
