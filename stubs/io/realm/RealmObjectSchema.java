// Stand-in for the Realm library's RealmObjectSchema (in-memory, for running off a device).
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/** One class of a schema: its field names with their types (field attributes are accepted and not kept). */
public class RealmObjectSchema {
    private final String className;
    /** Field name to its type: a Class for plain values, the linked class name for links. */
    private final Map<String, Object> fields = new LinkedHashMap<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        checkName(fieldName);
        if (fieldType == null) {
            throw new IllegalArgumentException("A non-null field type must be provided");
        }
        fields.put(fieldName, fieldType);
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        checkName(fieldName);
        fields.put(fieldName, objectSchema == null ? null : objectSchema.getClassName());
        return this;
    }

    private static void checkName(String fieldName) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("A non-empty field name must be provided");
        }
    }
}
