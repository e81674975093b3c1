// Stand-in for the Realm library's RealmSchema (in-memory, for running off a device).
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/** Class names and their field lists, kept in memory for migrations. */
public class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    /** The schema of a class, or null if the Realm has no class of that name. */
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    /** Adds a class; if it is already known, its existing schema is returned. */
    public RealmObjectSchema create(String className) {
        if (className == null || className.isEmpty()) {
            throw new IllegalArgumentException("A non-empty class name must be provided");
        }
        RealmObjectSchema schema = classes.get(className);
        if (schema == null) {
            schema = new RealmObjectSchema(className);
            classes.put(className, schema);
        }
        return schema;
    }

    void clear() {
        classes.clear();
    }
}
