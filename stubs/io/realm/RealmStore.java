// Part of the stand-in for the Realm library (in-memory, for running off a device). Realm has no
// class of this name: this is the storage behind one Realm file, shared by every Realm instance
// opened on that file from any thread.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

/**
 * A table per model class: the stored (managed) instances in insertion order. A row is found by
 * its @PrimaryKey field; objects are the app's own model instances, read and written through
 * their declared fields. Table access is synchronized on the store; a write transaction holds
 * {@link #writeLock}, so one thread writes at a time, as in Realm.
 */
final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
    private final RealmSchema schema = new RealmSchema();
    /** Schema version the store was opened with; -1 until first opened (or after a delete). */
    private long schemaVersion = -1;

    static synchronized RealmStore forPath(String path) {
        RealmStore store = STORES.get(path);
        if (store == null) {
            store = new RealmStore();
            STORES.put(path, store);
        }
        return store;
    }

    private static synchronized Collection<RealmStore> all() {
        return new ArrayList<>(STORES.values());
    }

    /** Records the schema version, running the configuration's migration when it rises. */
    synchronized void open(RealmConfiguration config) {
        long wanted = config.getSchemaVersion();
        if (schemaVersion < 0) {
            schemaVersion = wanted;
        } else if (wanted < schemaVersion) {
            throw new IllegalArgumentException(
                    "Realm on disk is newer than the one specified: v" + schemaVersion + " vs. v" + wanted);
        } else if (wanted > schemaVersion) {
            if (config.getMigration() != null) {
                for (Class<?> c : tables.keySet()) {
                    describe(c);
                }
                config.getMigration().migrate(new DynamicRealm(schema), schemaVersion, wanted);
            }
            schemaVersion = wanted;
        }
    }

    /** Empties the store, as if its file had been deleted. */
    synchronized void reset() {
        tables.clear();
        schema.clear();
        schemaVersion = -1;
    }

    /** A snapshot of the stored rows of a class, in insertion order. */
    synchronized <E> List<E> rows(Class<E> clazz) {
        List<Object> table = tables.get(modelClass(clazz));
        List<E> copy = new ArrayList<>();
        if (table != null) {
            for (Object row : table) {
                copy.add(clazz.cast(row));
            }
        }
        return copy;
    }

    synchronized boolean contains(Object object) {
        return object != null && indexOf(table(modelClass(object.getClass())), object) >= 0;
    }

    synchronized void remove(Object object) {
        List<Object> table = table(modelClass(object.getClass()));
        int index = indexOf(table, object);
        if (index >= 0) {
            table.remove(index);
        }
    }

    synchronized void deleteAll(Class<?> clazz) {
        table(modelClass(clazz)).clear();
    }

    synchronized void deleteAll() {
        for (List<Object> table : tables.values()) {
            table.clear();
        }
    }

    /** Removes a stored object from whichever store holds it; objects not stored are left alone. */
    static void deleteObject(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        for (RealmStore store : all()) {
            if (store.contains(object)) {
                if (!store.writeLock.isHeldByCurrentThread()) {
                    throw new IllegalStateException(
                            "Changing Realm data can only be done from inside a transaction.");
                }
                store.remove(object);
            }
        }
    }

    /**
     * Copies an object graph into the store and returns the stored instance. Linked models are
     * stored in their own tables too. A row with the same primary key is overwritten in place when
     * update is true; otherwise a duplicate key is an error. Already stored objects are returned
     * as they are; done maps each source object to its stored copy, so cycles end.
     */
    synchronized Object copyIn(Object source, boolean update, Map<Object, Object> done) {
        if (source == null) {
            return null;
        }
        if (done.containsKey(source)) {
            return done.get(source);
        }
        Class<?> clazz = modelClass(source.getClass());
        List<Object> table = table(clazz);
        if (indexOf(table, source) >= 0) {
            return source;
        }
        Field key = primaryKey(clazz);
        Object target = null;
        if (key != null) {
            Object keyValue = read(key, source);
            for (Object row : table) {
                if (sameValue(read(key, row), keyValue)) {
                    target = row;
                    break;
                }
            }
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + keyValue + " .");
            }
        }
        if (target == null) {
            target = newInstance(clazz);
            table.add(target);
        }
        done.put(source, target);
        for (Field field : fields(clazz)) {
            write(field, target, copyValue(read(field, source), linked -> copyIn(linked, true, done)));
        }
        return target;
    }

    /** A detached deep copy of a stored object; done maps each stored object to its copy. */
    static Object copyOut(Object source, Map<Object, Object> done) {
        if (source == null) {
            return null;
        }
        if (done.containsKey(source)) {
            return done.get(source);
        }
        Class<?> clazz = modelClass(source.getClass());
        Object copy = newInstance(clazz);
        done.put(source, copy);
        for (Field field : fields(clazz)) {
            write(field, copy, copyValue(read(field, source), linked -> copyOut(linked, done)));
        }
        return copy;
    }

    static Map<Object, Object> identityMap() {
        return new IdentityHashMap<>();
    }

    /** Copies a field value: linked models through copyLink, lists element by element. */
    private static Object copyValue(Object value, Function<Object, Object> copyLink) {
        if (value instanceof RealmModel) {
            return copyLink.apply(value);
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(copyValue(element, copyLink));
            }
            return list;
        }
        return value;
    }

    private void describe(Class<?> clazz) {
        RealmObjectSchema objectSchema = schema.create(clazz.getSimpleName());
        for (Field field : fields(clazz)) {
            if (RealmModel.class.isAssignableFrom(field.getType())) {
                objectSchema.addRealmObjectField(field.getName(), schema.create(field.getType().getSimpleName()));
            } else {
                objectSchema.addField(field.getName(), field.getType());
            }
        }
    }

    private List<Object> table(Class<?> clazz) {
        List<Object> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    private static int indexOf(List<Object> table, Object object) {
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == object) {
                return i;
            }
        }
        return -1;
    }

    // Reflection on the model classes.

    /** The model class of an object: its own class, or the model class it was subclassed from. */
    static Class<?> modelClass(Class<?> clazz) {
        Class<?> c = clazz;
        while (c.getSuperclass() != null && c.getSuperclass() != Object.class
                && c.getSuperclass() != RealmObject.class) {
            c = c.getSuperclass();
        }
        return c;
    }

    /** Persisted fields: declared ones of the class and its superclasses, minus static, transient and @Ignore. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> cached = FIELDS.get(clazz);
        if (cached != null) {
            return cached;
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                        || field.isSynthetic() || field.isAnnotationPresent(Ignore.class)) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        FIELDS.put(clazz, fields);
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException(
                "Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    /** Checks that a (dotted) field path exists on a model class; returns the last field. */
    static Field checkPath(Class<?> clazz, String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Non-empty 'fieldName' required.");
        }
        Class<?> c = modelClass(clazz);
        Field field = null;
        for (String name : path.split("\\.", -1)) {
            if (!RealmModel.class.isAssignableFrom(c)) {
                throw new IllegalArgumentException("Invalid query: '" + path + "' does not follow a link.");
            }
            field = field(c, name);
            c = field.getType();
        }
        return field;
    }

    /** The value at a (dotted) field path, following links; null if a link on the way is null. */
    static Object valueAt(Object row, String path) {
        Object value = row;
        for (String name : path.split("\\.")) {
            if (value == null) {
                return null;
            }
            value = read(field(modelClass(value.getClass()), name), value);
        }
        return value;
    }

    /** equals, with numbers compared by value whatever their boxed type. */
    static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a;
            Number y = (Number) b;
            if (isIntegral(x) && isIntegral(y)) {
                return x.longValue() == y.longValue();
            }
            return x.doubleValue() == y.doubleValue();
        }
        return Objects.equals(a, b);
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(
                    "Could not create an instance of " + clazz.getName() + "; it needs a no-argument constructor", e);
        }
    }
}
