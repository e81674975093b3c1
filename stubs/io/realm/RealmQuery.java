// Stand-in for the Realm library's RealmQuery (in-memory, for running off a device).
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Conditions on one model class, ANDed. A field name may be a dotted path through linked objects,
 * such as "geolocation.placeId". not() negates the condition that follows it.
 */
public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private boolean negateNext;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, fieldValue -> RealmStore.sameValue(fieldValue, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, fieldValue -> RealmStore.sameValue(fieldValue, value));
    }

    /** Matches rows whose field equals any of the values (the Kotlin extension oneOf calls this). */
    public RealmQuery<E> in(String fieldName, String[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        }
        List<String> candidates = new ArrayList<>(Arrays.asList(values));
        return add(fieldName, fieldValue -> candidates.stream().anyMatch(v -> RealmStore.sameValue(fieldValue, v)));
    }

    public RealmQuery<E> not() {
        negateNext = !negateNext;
        return this;
    }

    /** The first stored (managed) object that matches, in insertion order, or null. */
    public E findFirst() {
        List<E> found = select();
        return found.isEmpty() ? null : found.get(0);
    }

    /** The matching stored objects; the results follow later changes to the store. */
    public RealmResults<E> findAll() {
        realm.checkIfValid();
        RealmQuery<E> frozen = new RealmQuery<>(realm, clazz);
        frozen.conditions.addAll(conditions);
        return new RealmResults<>(realm, frozen, null);
    }

    Class<E> getModelClass() {
        return clazz;
    }

    /** The stored objects that match now, in insertion order. */
    List<E> select() {
        realm.checkIfValid();
        List<E> found = new ArrayList<>();
        for (E row : realm.store.rows(clazz)) {
            if (conditions.stream().allMatch(condition -> condition.test(row))) {
                found.add(row);
            }
        }
        return found;
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        realm.checkIfValid();
        RealmStore.checkPath(clazz, fieldName);
        boolean negate = negateNext;
        negateNext = false;
        conditions.add(row -> test.test(RealmStore.valueAt(row, fieldName)) != negate);
        return this;
    }
}
