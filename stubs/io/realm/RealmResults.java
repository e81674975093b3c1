// Stand-in for the Realm library's RealmResults (in-memory, for running off a device).
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A read-only list of the stored (managed) objects matching a query. Like Realm's results it is
 * live: size and get see the store as it is now, while an iterator walks a snapshot taken when it
 * was made, so rows may be deleted while iterating.
 */
public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    private final Realm realm;
    private final RealmQuery<E> query;
    private final Comparator<Object> order;

    RealmResults(Realm realm, RealmQuery<E> query, Comparator<Object> order) {
        this.realm = realm;
        this.query = query;
        this.order = order;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(rows()).iterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return Collections.unmodifiableList(rows()).listIterator(index);
    }

    /** The same results ordered by a field; nulls come first ascending and last descending. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        realm.checkIfValid();
        RealmStore.checkPath(query.getModelClass(), fieldName);
        Comparator<Object> byField = (a, b) -> compare(RealmStore.valueAt(a, fieldName), RealmStore.valueAt(b, fieldName));
        return new RealmResults<>(realm, query, sortOrder == Sort.DESCENDING ? byField.reversed() : byField);
    }

    /** Deletes every matching row; must run inside a write transaction. True if any was deleted. */
    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        List<E> rows = rows();
        for (E row : rows) {
            realm.store.remove(row);
        }
        return !rows.isEmpty();
    }

    private List<E> rows() {
        List<E> rows = query.select();
        if (order != null) {
            rows.sort(order);
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable) a).compareTo(b);
    }
}
