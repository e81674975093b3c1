// Stand-in for the Realm library's Realm (in-memory, for running off a device).
package io.realm;

import android.content.Context;
import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Realm opened on one thread. The data lives in an in-memory store per Realm file, shared by
 * every instance on every thread. As in Realm, getDefaultInstance() hands the same instance back
 * on the same thread, counting the opens; it is closed when close() has been called as often.
 * Stored objects are the app's own model instances, returned as they are by queries (managed);
 * copyFromRealm gives detached copies. Writes must run inside executeTransaction.
 */
public class Realm implements Closeable {

    /** The block run by executeTransaction. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Map<String, Realm>> OPEN_ON_THREAD = ThreadLocal.withInitial(HashMap::new);

    final RealmStore store;
    private final RealmConfiguration configuration;
    private final Thread thread = Thread.currentThread();
    private int openCount;

    private Realm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    /** Remembers the application context and sets a default configuration if there is none. */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    static synchronized Context applicationContext() {
        return applicationContext;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    /** Opens the Realm of a configuration, running its migration if the schema version rose. */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        RealmStore store = RealmStore.forPath(configuration.getPath());
        store.open(configuration);
        Map<String, Realm> open = OPEN_ON_THREAD.get();
        Realm realm = open.get(configuration.getPath());
        if (realm == null) {
            realm = new Realm(configuration, store);
            open.put(configuration.getPath(), realm);
        }
        realm.openCount++;
        return realm;
    }

    /**
     * Drops all data of a configuration's Realm, as deleting its file does. Unlike Realm, this is
     * allowed while instances are open; they then see an empty Realm.
     */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        RealmStore.forPath(configuration.getPath()).reset();
        return true;
    }

    public String getPath() {
        return configuration.getPath();
    }

    @Override
    public void close() {
        if (thread != Thread.currentThread()) {
            throw new IllegalStateException(
                    "Realm access from incorrect thread. Realm instance can only be closed on the thread it was created.");
        }
        if (openCount <= 0) {
            return;
        }
        openCount--;
        if (openCount == 0) {
            OPEN_ON_THREAD.get().remove(getPath(), this);
        }
    }

    /** Runs the block as a write transaction; an exception from it is rethrown (nothing is rolled back). */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        checkIfValid();
        if (store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + getPath());
        }
        store.writeLock.lock();
        try {
            transaction.execute(this);
        } finally {
            store.writeLock.unlock();
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    /** Stores a copy of the object graph, overwriting rows with the same primary keys in place. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return copyIn(object, true);
    }

    /** Stores a copy of the object graph; the object's primary key must not be stored yet. */
    public <E extends RealmModel> E copyToRealm(E object) {
        return copyIn(object, false);
    }

    /** A new stored object made with the no-argument constructor, with its primary key set. */
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkIfValid();
        checkInTransaction();
        Field key = RealmStore.primaryKey(clazz);
        if (key == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " does not have a primary key.");
        }
        E object = RealmStore.newInstance(clazz);
        RealmStore.write(key, object, primaryKeyValue);
        return copyIn(object, false);
    }

    /** A detached deep copy of a stored object. */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkIfValid();
        return copyOut(realmObject, RealmStore.identityMap());
    }

    /** Detached deep copies of stored objects, in order. */
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        checkIfValid();
        if (realmObjects == null) {
            return new ArrayList<>();
        }
        Map<Object, Object> done = RealmStore.identityMap();
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            copies.add(copyOut(object, done));
        }
        return copies;
    }

    /** Deletes every stored object of a class; must run inside a write transaction. */
    public void delete(Class<? extends RealmModel> clazz) {
        checkIfValid();
        checkInTransaction();
        store.deleteAll(clazz);
    }

    /** Deletes every stored object; must run inside a write transaction. */
    public void deleteAll() {
        checkIfValid();
        checkInTransaction();
        store.deleteAll();
    }

    void checkIfValid() {
        if (openCount <= 0) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        if (thread != Thread.currentThread()) {
            throw new IllegalStateException(
                    "Realm access from incorrect thread. Realm objects can only be accessed on the thread they were created.");
        }
    }

    void checkInTransaction() {
        if (!store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmModel> E copyIn(E object, boolean update) {
        checkIfValid();
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (update && RealmStore.primaryKey(RealmStore.modelClass(object.getClass())) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + object.getClass().getSimpleName());
        }
        return (E) store.copyIn(object, update, RealmStore.identityMap());
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmModel> E copyOut(E object, Map<Object, Object> done) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        }
        if (!store.contains(object)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return (E) RealmStore.copyOut(object, done);
    }
}
