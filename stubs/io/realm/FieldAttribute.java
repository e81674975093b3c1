// Stand-in for the Realm library's FieldAttribute (in-memory, for running off a device).
package io.realm;

/** Attributes for fields added to a schema during a migration. */
public enum FieldAttribute {
    PRIMARY_KEY
}
