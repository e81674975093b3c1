/*
 * Maps the ChatDataMqtt model onto a Realm table row: it reads and writes the id, readTopic,
 * writeTopic, connURL and authData columns, and creates, copies, inserts and detaches objects.
 * ChatDataMqttColumnInfo holds the column indices, looked up once per schema. The proxy reads its
 * Realm, row and column info from the thread's BaseRealm.objectContext when it is built. The
 * static helpers take data in from JSON objects, JSON streams or unmanaged instances, and turn
 * managed rows back into plain objects. Each helper fills an identity cache, so a linked
 * AuthDataMqtt that is reached twice maps to one row.
 */
package io.realm;

import android.annotation.TargetApi;
import android.util.JsonReader;
import android.util.JsonToken;

import br.gov.sp.prodam.taxi.passenger.model.AuthDataMqtt;
import br.gov.sp.prodam.taxi.passenger.model.ChatDataMqtt;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to one row of one Realm. Every getter and setter first checks that the
 * Realm is still valid, then reads or writes that row through the cached column indices.
 */
public class ChatDataMqttRealmProxy extends ChatDataMqtt
    implements RealmObjectProxy, ChatDataMqttRealmProxyInterface {

    /**
     * Holds the column index of each persisted field, as resolved from the live schema. These
     * indices are what getters, setters and the native insert helpers pass to the Row and Table
     * calls.
     */
    static final class ChatDataMqttColumnInfo extends ColumnInfo {
        /**
         * Column of the integer primary key, which is also used for lookups by id in copyOrUpdate,
         * insert and the JSON import.
         */
        long idIndex;
        long readTopicIndex;
        long writeTopicIndex;
        long connURLIndex;
        long authDataIndex;

        /**
         * Resolves each field name against the "ChatDataMqtt" object schema. The names must match
         * those in createExpectedObjectSchemaInfo, or the lookup will not find the column.
         */
        ChatDataMqttColumnInfo(OsSchemaInfo schemaInfo) {
            // Five is the number of columns tracked, one for each field added below.
            super(5);
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("ChatDataMqtt");
            this.idIndex = addColumnDetails("id", objectSchemaInfo);
            this.readTopicIndex = addColumnDetails("readTopic", objectSchemaInfo);
            this.writeTopicIndex = addColumnDetails("writeTopic", objectSchemaInfo);
            this.connURLIndex = addColumnDetails("connURL", objectSchemaInfo);
            this.authDataIndex = addColumnDetails("authData", objectSchemaInfo);
        }

        /**
         * Builds a copy of another column info in the requested mutability, then copies every
         * index across with copy(src, this).
         */
        ChatDataMqttColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        /**
         * Lets the base class make mutable or immutable snapshots of this info without knowing the
         * concrete field set.
         */
        @Override
        protected final ColumnInfo copy(boolean mutable) {
            return new ChatDataMqttColumnInfo(this, mutable);
        }

        /**
         * Copies all five indices. A field added to this class must also be added here, or
         * snapshots will keep a stale index.
         */
        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final ChatDataMqttColumnInfo src = (ChatDataMqttColumnInfo) rawSrc;
            final ChatDataMqttColumnInfo dst = (ChatDataMqttColumnInfo) rawDst;
            dst.idIndex = src.idIndex;
            dst.readTopicIndex = src.readTopicIndex;
            dst.writeTopicIndex = src.writeTopicIndex;
            dst.connURLIndex = src.connURLIndex;
            dst.authDataIndex = src.authDataIndex;
        }
    }

    /**
     * Set only by realm$injectObjectContext; it stays null until then.
     */
    private ChatDataMqttColumnInfo columnInfo;
    /**
     * Holds this proxy's Realm, row, default-value flag and excluded fields. It is null until
     * realm$injectObjectContext runs, and most methods assume it is set.
     */
    private ProxyState<ChatDataMqtt> proxyState;
    /**
     * Built once, when the class loads, so getExpectedObjectSchemaInfo always returns the same
     * instance.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();
    /**
     * Field names in schema order, wrapped as unmodifiable so callers cannot change the shared
     * list.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>(5);
        fieldNames.add("id");
        fieldNames.add("readTopic");
        fieldNames.add("writeTopic");
        fieldNames.add("connURL");
        fieldNames.add("authData");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * The body expects proxyState to be set already from the thread's object context. Callers
     * therefore fill BaseRealm.objectContext before "new" and clear it in a finally block
     * afterwards. Marking construction finished turns the setters from default-value handling to
     * normal writes.
     */
    ChatDataMqttRealmProxy() {
        proxyState.setConstructionFinished();
    }

    /**
     * Binds this proxy to the Realm, row and column info that the caller placed in the
     * thread-local object context. It also copies the default-value flag and the excluded fields
     * used while the object is being built.
     */
    @Override
    public void realm$injectObjectContext() {
        // A second call is ignored, so a proxy can never be rebound to another row.
        if (this.proxyState != null) {
            return;
        }
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (ChatDataMqttColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<ChatDataMqtt>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    /**
     * Reads the column as a long and narrows it to int, since the model field is an int.
     */
    @SuppressWarnings("cast")
    public int realmGet$id() {
        proxyState.getRealm$realm().checkIfValid();
        return (int) proxyState.getRow$realm().getLong(columnInfo.idIndex);
    }

    /**
     * The primary key is fixed once the row exists. While the object is being built, the write is
     * ignored, because the key was already given when the row was created. After that, any call
     * throws.
     */
    public void realmSet$id(int value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the primary key field.
            return;
        }

        // This is a primary key field, we can't use Row.setLong() to change its value.
        proxyState.getRealm$realm().checkIfValid();
        // Reached only after construction, once the validity check has passed; every such call
        // throws.
        throw new io.realm.exceptions.RealmException("Primary key field 'id' cannot be changed after object was created.");
    }

    /**
     * Returns null when the nullable column holds null.
     */
    public String realmGet$readTopic() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.readTopicIndex);
    }

    /**
     * During construction, a write only happens when the context accepts default values, so field
     * initialisers in the model do not overwrite a row that has just been found or created. After
     * construction, null clears the column and any other value is stored.
     */
    public void realmSet$readTopic(String value) {
        if (proxyState.isUnderConstruction()) {
            // The copy path builds objects with acceptDefaultValue false, so values from
            // initialisers are dropped here; copy then sets the real values.
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // Writes go through the table with the row index, and the trailing true marks them as
            // default-value writes rather than ordinary updates.
            final io.realm.internal.Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.readTopicIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.readTopicIndex, row.getIndex(), value, true);
            }
            return;
        }

        // After construction, the Realm must still be valid before the row is written.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.readTopicIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.readTopicIndex, value);
        }
    }

    /**
     * Same pattern as readTopic: the nullable string column is read straight from the row.
     */
    public String realmGet$writeTopic() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.writeTopicIndex);
    }

    /**
     * Mirrors realmSet$readTopic for the writeTopic column, including the skip of default values
     * during construction.
     */
    public void realmSet$writeTopic(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final io.realm.internal.Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.writeTopicIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.writeTopicIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.writeTopicIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.writeTopicIndex, value);
        }
    }

    /**
     * Reads the nullable connURL string column from the bound row.
     */
    public String realmGet$connURL() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.connURLIndex);
    }

    /**
     * Mirrors realmSet$readTopic for the connURL column.
     */
    public void realmSet$connURL(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final io.realm.internal.Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.connURLIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.connURLIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.connURLIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.connURLIndex, value);
        }
    }

    /**
     * A null link gives null. Otherwise the target row index is wrapped as a managed AuthDataMqtt
     * from the same Realm, with no excluded fields.
     */
    public AuthDataMqtt realmGet$authData() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.authDataIndex)) {
            return null;
        }
        return proxyState.getRealm$realm().get(AuthDataMqtt.class, proxyState.getRow$realm().getLink(columnInfo.authDataIndex), false, Collections.<String>emptyList());
    }

    /**
     * Stores a link to another row, so the value must be a managed object in this Realm. During
     * construction, an unmanaged value is first copied into the Realm. After construction, the
     * value is passed to checkValidObject, which runs before the link is set.
     */
    public void realmSet$authData(AuthDataMqtt value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // The JSON import puts authData in the excluded fields when the input has that key, so
            // the constructor does not set a default link; the import sets the value itself
            // afterwards.
            if (proxyState.getExcludeFields$realm().contains("authData")) {
                return;
            }
            // A link can only point to an existing row, so an unmanaged value is copied in first
            // and the managed result is linked.
            if (value != null && !RealmObject.isManaged(value)) {
                value = ((Realm) proxyState.getRealm$realm()).copyToRealm(value);
            }
            final io.realm.internal.Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.authDataIndex);
            } else {
                // Validates the linked object before its row index is read and stored.
                proxyState.checkValidObject(value);
                row.getTable().setLink(columnInfo.authDataIndex, row.getIndex(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getIndex(), true);
            }
            return;
        }

        // The null case clears the link and returns early, so checkValidObject runs only for real
        // targets.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.authDataIndex);
            return;
        }
        proxyState.checkValidObject(value);
        proxyState.getRow$realm().setLink(columnInfo.authDataIndex, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getIndex());
    }

    /**
     * Describes the table this proxy expects: five persisted properties and no computed ones. The
     * column indices are later resolved against it by name.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("ChatDataMqtt", 5, 0);
        // id is an INTEGER set up as the primary key, indexed and required.
        builder.addPersistedProperty("id", RealmFieldType.INTEGER, true, true, true);
        // The three string properties are plain columns: not keys, not indexed, and nullable.
        builder.addPersistedProperty("readTopic", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("writeTopic", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("connURL", RealmFieldType.STRING, false, false, false);
        // authData is a single-object link to the AuthDataMqtt table.
        builder.addPersistedLinkProperty("authData", RealmFieldType.OBJECT, "AuthDataMqtt");
        return builder.build();
    }

    /**
     * Returns the shared schema built when the class was loaded.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Builds a fresh column info for the given schema; this is where the indices are looked up.
     */
    public static ChatDataMqttColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ChatDataMqttColumnInfo(schemaInfo);
    }

    /**
     * The Realm class name, used in schema and table lookups.
     */
    public static String getSimpleClassName() {
        return "ChatDataMqtt";
    }

    /**
     * The returned list is unmodifiable.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Builds or updates a managed ChatDataMqtt from a JSONObject. Keys that are absent leave
     * fields as they are, and keys with JSON null clear them. For example, with update true,
     * {"id":3,"readTopic":null} on an existing row 3 clears readTopic only and leaves writeTopic,
     * connURL and authData as they were.
     */
    @SuppressWarnings("cast")
    public static ChatDataMqtt createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        final List<String> excludeFields = new ArrayList<String>(1);
        ChatDataMqttRealmProxy obj = null;
        // The existing-row lookup happens only in update mode, and only if id is present and not
        // null.
        if (update) {
            Table table = realm.getTable(ChatDataMqtt.class);
            long pkColumnIndex = ((ChatDataMqttColumnInfo) realm.getSchema().getColumnInfo(ChatDataMqtt.class)).idIndex;
            long rowIndex = Table.NO_MATCH;
            if (!json.isNull("id")) {
                rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("id"));
            }
            // When a row with that id exists, a proxy is wrapped around it through the object
            // context, with default values rejected so that no field is reset.
            if (rowIndex != Table.NO_MATCH) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    // The context must be cleared in finally, even if construction throws, so that
                    // a later proxy on this thread does not pick up this row.
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(ChatDataMqtt.class), false, Collections.<String> emptyList());
                    obj = new io.realm.ChatDataMqttRealmProxy();
                } finally {
                    objectContext.clear();
                }
            }
        }
        // No existing row was found or used, so a new one is created with the id from the JSON.
        if (obj == null) {
            // Excluding authData stops the setter from storing a default link during construction
            // when the JSON will set one anyway.
            if (json.has("authData")) {
                excludeFields.add("authData");
            }
            // A missing id key is an error. An explicit null is passed on as a null primary key,
            // and the outcome is left to createObjectInternal.
            if (json.has("id")) {
                if (json.isNull("id")) {
                    obj = (io.realm.ChatDataMqttRealmProxy) realm.createObjectInternal(ChatDataMqtt.class, null, true, excludeFields);
                } else {
                    obj = (io.realm.ChatDataMqttRealmProxy) realm.createObjectInternal(ChatDataMqtt.class, json.getInt("id"), true, excludeFields);
                }
            } else {
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'id'.");
            }
        }
        // Fields are written through the interface, so the same code path serves both the found
        // proxy and the new one.
        final ChatDataMqttRealmProxyInterface objProxy = (ChatDataMqttRealmProxyInterface) obj;
        if (json.has("readTopic")) {
            if (json.isNull("readTopic")) {
                objProxy.realmSet$readTopic(null);
            } else {
                objProxy.realmSet$readTopic((String) json.getString("readTopic"));
            }
        }
        if (json.has("writeTopic")) {
            if (json.isNull("writeTopic")) {
                objProxy.realmSet$writeTopic(null);
            } else {
                objProxy.realmSet$writeTopic((String) json.getString("writeTopic"));
            }
        }
        if (json.has("connURL")) {
            if (json.isNull("connURL")) {
                objProxy.realmSet$connURL(null);
            } else {
                objProxy.realmSet$connURL((String) json.getString("connURL"));
            }
        }
        // A nested object is imported recursively with the same update flag, and the resulting
        // managed object is linked.
        if (json.has("authData")) {
            if (json.isNull("authData")) {
                objProxy.realmSet$authData(null);
            } else {
                AuthDataMqtt authDataObj = AuthDataMqttRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("authData"), update);
                objProxy.realmSet$authData(authDataObj);
            }
        }
        return obj;
    }

    /**
     * Streams one JSON object into an unmanaged ChatDataMqtt and then copies it into the Realm.
     * The id is required and cannot be null, unknown keys are skipped, and the nested authData is
     * read from the same stream.
     */
    @SuppressWarnings("cast")
    @TargetApi(11)
    public static ChatDataMqtt createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        // An unmanaged instance collects the values first, because the managed row can only be
        // created once the primary key has been read.
        ChatDataMqtt obj = new ChatDataMqtt();
        final ChatDataMqttRealmProxyInterface objProxy = (ChatDataMqttRealmProxyInterface) obj;
        boolean hasId = false;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A null id is consumed before the throw, but reading stops there.
            if (name.equals("id")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    throw new IllegalArgumentException("Trying to set non-nullable field 'id' to null.");
                } else {
                    objProxy.realmSet$id((int) reader.nextInt());
                }
                hasId = true;
            } else if (name.equals("readTopic")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$readTopic((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$readTopic(null);
                }
            } else if (name.equals("writeTopic")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$writeTopic((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$writeTopic(null);
                }
            } else if (name.equals("connURL")) {
                if (reader.peek() != JsonToken.NULL) {
                    objProxy.realmSet$connURL((String) reader.nextString());
                } else {
                    reader.skipValue();
                    objProxy.realmSet$connURL(null);
                }
            } else if (name.equals("authData")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$authData(null);
                } else {
                    AuthDataMqtt authDataObj = AuthDataMqttRealmProxy.createUsingJsonStream(realm, reader);
                    objProxy.realmSet$authData(authDataObj);
                }
            } else {
                // Unknown keys are skipped, so extra JSON fields are ignored.
                reader.skipValue();
            }
        }
        reader.endObject();
        // The id may appear anywhere in the object, so its absence can only be checked after the
        // whole object has been read.
        if (!hasId) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'id'.");
        }
        // The return value is the managed copy, not the unmanaged instance that was filled above.
        obj = realm.copyToRealm(obj);
        return obj;
    }

    /**
     * Returns a managed object for the given instance. An object already managed in a Realm with
     * the same path is returned as it is. One bound to a Realm on another thread is rejected. With
     * update set and an existing row with the same id, that row is overwritten; otherwise a new
     * row is created through copy.
     */
    public static ChatDataMqtt copyOrUpdate(Realm realm, ChatDataMqtt object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.realmGet$proxyState().getRealm$realm() != null) {
                final BaseRealm otherRealm = proxy.realmGet$proxyState().getRealm$realm();
                // Managed objects may only be read on the thread of their Realm, so a cross-thread
                // source throws instead of being read.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                // Equal paths mean the object already lives in this Realm, so no copy is needed.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache maps each source object to its managed counterpart, so one object reached
        // through several links is copied only once.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (ChatDataMqtt) cachedRealmObject;
        }

        ChatDataMqtt realmObject = null;
        boolean canUpdate = update;
        // The update path needs an existing row with the same id; without a match, it falls back
        // to copy, which creates the row.
        if (canUpdate) {
            Table table = realm.getTable(ChatDataMqtt.class);
            long pkColumnIndex = ((ChatDataMqttColumnInfo) realm.getSchema().getColumnInfo(ChatDataMqtt.class)).idIndex;
            long rowIndex = table.findFirstLong(pkColumnIndex, ((ChatDataMqttRealmProxyInterface) object).realmGet$id());
            if (rowIndex != Table.NO_MATCH) {
                try {
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(ChatDataMqtt.class), false, Collections.<String> emptyList());
                    realmObject = new io.realm.ChatDataMqttRealmProxy();
                    // The object is cached before update runs, so that links pointing back to it
                    // resolve to this row instead of recursing.
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.clear();
                }
            } else {
                // No row has this id, so the object is treated as new.
                canUpdate = false;
            }
        }

        if (canUpdate) {
            return update(realm, realmObject, object, cache);
        } else {
            return copy(realm, object, update, cache);
        }
    }

    /**
     * Creates a new row keyed by the source id, caches it, copies the strings, then resolves
     * authData through the cache or by a recursive copyOrUpdate with the same update flag.
     */
    public static ChatDataMqtt copy(Realm realm, ChatDataMqtt newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        RealmObjectProxy cachedRealmObject = cache.get(newObject);
        if (cachedRealmObject != null) {
            return (ChatDataMqtt) cachedRealmObject;
        }

        // rejecting default values to avoid creating unexpected objects from RealmModel/RealmList fields.
        ChatDataMqtt realmObject = realm.createObjectInternal(ChatDataMqtt.class, ((ChatDataMqttRealmProxyInterface) newObject).realmGet$id(), false, Collections.<String>emptyList());
        // The cache entry is made before the link is copied, so a cycle back to this object ends
        // at the cached row.
        cache.put(newObject, (RealmObjectProxy) realmObject);

        ChatDataMqttRealmProxyInterface realmObjectSource = (ChatDataMqttRealmProxyInterface) newObject;
        ChatDataMqttRealmProxyInterface realmObjectCopy = (ChatDataMqttRealmProxyInterface) realmObject;

        realmObjectCopy.realmSet$readTopic(realmObjectSource.realmGet$readTopic());
        realmObjectCopy.realmSet$writeTopic(realmObjectSource.realmGet$writeTopic());
        realmObjectCopy.realmSet$connURL(realmObjectSource.realmGet$connURL());

        // A null source link clears the target's link. A cached target is reused; any other target
        // is copied or updated in the Realm.
        AuthDataMqtt authDataObj = realmObjectSource.realmGet$authData();
        if (authDataObj == null) {
            realmObjectCopy.realmSet$authData(null);
        } else {
            AuthDataMqtt cacheauthData = (AuthDataMqtt) cache.get(authDataObj);
            if (cacheauthData != null) {
                realmObjectCopy.realmSet$authData(cacheauthData);
            } else {
                realmObjectCopy.realmSet$authData(AuthDataMqttRealmProxy.copyOrUpdate(realm, authDataObj, update, cache));
            }
        }
        return realmObject;
    }

    /**
     * Writes one object straight through native table calls, without building proxies, and returns
     * its row index. An object already managed in this Realm only has its row index returned. If a
     * row with the same id exists, an exception is thrown.
     */
    public static long insert(Realm realm, ChatDataMqtt object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            // The same-path check means an object managed in this Realm is not inserted again.
            if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return proxy.realmGet$proxyState().getRow$realm().getIndex();
            }
        }
        Table table = realm.getTable(ChatDataMqtt.class);
        long tableNativePtr = table.getNativePtr();
        ChatDataMqttColumnInfo columnInfo = (ChatDataMqttColumnInfo) realm.getSchema().getColumnInfo(ChatDataMqtt.class);
        long pkColumnIndex = columnInfo.idIndex;
        ChatDataMqttRealmProxyInterface object2 = (ChatDataMqttRealmProxyInterface) object;
        Integer primaryKeyValue = object2.realmGet$id();
        long rowIndex = Table.NO_MATCH;
        // The id is boxed, so the lookup runs whenever the boxed value is non-null.
        if (primaryKeyValue != null) {
            rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, object2.realmGet$id());
        }
        // A new row is created with the key already set. A matching row means a duplicate, and
        // insert never overwrites it.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, object2.realmGet$id());
        } else {
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // The row index is cached before the link is followed, so a link cycle back here finds the
        // row instead of inserting again.
        cache.put(object, rowIndex);
        // In a fresh row, null fields are left at their defaults, so only non-null strings are
        // written.
        String realmGet$readTopic = object2.realmGet$readTopic();
        if (realmGet$readTopic != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.readTopicIndex, rowIndex, realmGet$readTopic, false);
        }
        String realmGet$writeTopic = object2.realmGet$writeTopic();
        if (realmGet$writeTopic != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.writeTopicIndex, rowIndex, realmGet$writeTopic, false);
        }
        String realmGet$connURL = object2.realmGet$connURL();
        if (realmGet$connURL != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.connURLIndex, rowIndex, realmGet$connURL, false);
        }

        // A linked AuthDataMqtt is inserted first unless the cache already has its row index; then
        // its row is linked.
        AuthDataMqtt authDataObj = object2.realmGet$authData();
        if (authDataObj != null) {
            Long cacheauthData = cache.get(authDataObj);
            if (cacheauthData == null) {
                cacheauthData = AuthDataMqttRealmProxy.insert(realm, authDataObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.authDataIndex, rowIndex, cacheauthData, false);
        }
        return rowIndex;
    }

    /**
     * Batch form of insert. Objects already in the cache are skipped. Objects managed in this
     * Realm are only recorded in the cache. Every other object gets a new row, and a duplicate id
     * throws, as in the single-object form.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(ChatDataMqtt.class);
        long tableNativePtr = table.getNativePtr();
        ChatDataMqttColumnInfo columnInfo = (ChatDataMqttColumnInfo) realm.getSchema().getColumnInfo(ChatDataMqtt.class);
        long pkColumnIndex = columnInfo.idIndex;
        ChatDataMqtt object = null;
        while (objects.hasNext()) {
            object = (ChatDataMqtt) objects.next();
            // The cache lets one instance that appears twice in the iterator be written only once.
            if (!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy) {
                    RealmObjectProxy proxy = (RealmObjectProxy) object;
                    if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        cache.put(object, proxy.realmGet$proxyState().getRow$realm().getIndex());
                        continue;
                    }
                }
                ChatDataMqttRealmProxyInterface object2 = (ChatDataMqttRealmProxyInterface) object;
                Integer primaryKeyValue = object2.realmGet$id();
                long rowIndex = Table.NO_MATCH;
                if (primaryKeyValue != null) {
                    rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, object2.realmGet$id());
                }
                if (rowIndex == Table.NO_MATCH) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, object2.realmGet$id());
                } else {
                    Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
                }
                cache.put(object, rowIndex);
                String realmGet$readTopic = object2.realmGet$readTopic();
                if (realmGet$readTopic != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.readTopicIndex, rowIndex, realmGet$readTopic, false);
                }
                String realmGet$writeTopic = object2.realmGet$writeTopic();
                if (realmGet$writeTopic != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.writeTopicIndex, rowIndex, realmGet$writeTopic, false);
                }
                String realmGet$connURL = object2.realmGet$connURL();
                if (realmGet$connURL != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.connURLIndex, rowIndex, realmGet$connURL, false);
                }

                AuthDataMqtt authDataObj = object2.realmGet$authData();
                if (authDataObj != null) {
                    Long cacheauthData = cache.get(authDataObj);
                    if (cacheauthData == null) {
                        cacheauthData = AuthDataMqttRealmProxy.insert(realm, authDataObj, cache);
                    }
                    // The link is set through the Table object here, with the same row indices the
                    // native call in the single-object form would use.
                    table.setLink(columnInfo.authDataIndex, rowIndex, cacheauthData, false);
                }
            }
        }
    }

    /**
     * Like insert, but a row with the same id is reused and overwritten instead of causing an
     * exception. Every column is written, including nulls and the link, so values left from the
     * old row do not stay behind.
     */
    public static long insertOrUpdate(Realm realm, ChatDataMqtt object, Map<RealmModel, Long> cache) {
        if (object instanceof RealmObjectProxy) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                return proxy.realmGet$proxyState().getRow$realm().getIndex();
            }
        }
        Table table = realm.getTable(ChatDataMqtt.class);
        long tableNativePtr = table.getNativePtr();
        ChatDataMqttColumnInfo columnInfo = (ChatDataMqttColumnInfo) realm.getSchema().getColumnInfo(ChatDataMqtt.class);
        long pkColumnIndex = columnInfo.idIndex;
        ChatDataMqttRealmProxyInterface object2 = (ChatDataMqttRealmProxyInterface) object;
        long rowIndex = Table.NO_MATCH;
        // Integer.valueOf never returns null, so the lookup by id always runs.
        if (Integer.valueOf(object2.realmGet$id()) != null) {
            rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, object2.realmGet$id());
        }
        // A row is created only when no row matches the id; a matching row is reused and
        // overwritten.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, object2.realmGet$id());
        }
        // Caching before the link is followed stops a recursive insertOrUpdate from coming back to
        // this object.
        cache.put(object, rowIndex);
        String realmGet$readTopic = object2.realmGet$readTopic();
        // A reused row may hold old strings, so a null value is written out as an explicit null,
        // unlike in insert.
        if (realmGet$readTopic != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.readTopicIndex, rowIndex, realmGet$readTopic, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.readTopicIndex, rowIndex, false);
        }
        String realmGet$writeTopic = object2.realmGet$writeTopic();
        if (realmGet$writeTopic != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.writeTopicIndex, rowIndex, realmGet$writeTopic, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.writeTopicIndex, rowIndex, false);
        }
        String realmGet$connURL = object2.realmGet$connURL();
        if (realmGet$connURL != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.connURLIndex, rowIndex, realmGet$connURL, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.connURLIndex, rowIndex, false);
        }

        // A missing authData clears the link on the reused row; a present one is written with
        // insertOrUpdate before being linked.
        AuthDataMqtt authDataObj = object2.realmGet$authData();
        if (authDataObj != null) {
            Long cacheauthData = cache.get(authDataObj);
            if (cacheauthData == null) {
                cacheauthData = AuthDataMqttRealmProxy.insertOrUpdate(realm, authDataObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.authDataIndex, rowIndex, cacheauthData, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.authDataIndex, rowIndex);
        }
        return rowIndex;
    }

    /**
     * Batch form of insertOrUpdate, with the same skips for cached and same-Realm objects, and
     * full overwriting of reused rows.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects,
                                      Map<RealmModel, Long> cache) {
        Table table = realm.getTable(ChatDataMqtt.class);
        long tableNativePtr = table.getNativePtr();
        ChatDataMqttColumnInfo columnInfo = (ChatDataMqttColumnInfo) realm.getSchema().getColumnInfo(ChatDataMqtt.class);
        long pkColumnIndex = columnInfo.idIndex;
        ChatDataMqtt object = null;
        while (objects.hasNext()) {
            object = (ChatDataMqtt) objects.next();
            // Instances already handled earlier in this batch, or by a recursive call, are
            // skipped.
            if (!cache.containsKey(object)) {
                if (object instanceof RealmObjectProxy) {
                    RealmObjectProxy proxy = (RealmObjectProxy) object;
                    if (proxy.realmGet$proxyState().getRealm$realm() != null && proxy.realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                        cache.put(object, proxy.realmGet$proxyState().getRow$realm().getIndex());
                        continue;
                    }
                }
                ChatDataMqttRealmProxyInterface object2 = (ChatDataMqttRealmProxyInterface) object;
                long rowIndex = Table.NO_MATCH;
                if (Integer.valueOf(object2.realmGet$id()) != null) {
                    rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, object2.realmGet$id());
                }
                if (rowIndex == Table.NO_MATCH) {
                    rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, object2.realmGet$id());
                }
                cache.put(object, rowIndex);
                String realmGet$readTopic = object2.realmGet$readTopic();
                if (realmGet$readTopic != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.readTopicIndex, rowIndex, realmGet$readTopic, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.readTopicIndex, rowIndex, false);
                }
                String realmGet$writeTopic = object2.realmGet$writeTopic();
                if (realmGet$writeTopic != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.writeTopicIndex, rowIndex, realmGet$writeTopic, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.writeTopicIndex, rowIndex, false);
                }
                String realmGet$connURL = object2.realmGet$connURL();
                if (realmGet$connURL != null) {
                    Table.nativeSetString(tableNativePtr, columnInfo.connURLIndex, rowIndex, realmGet$connURL, false);
                } else {
                    Table.nativeSetNull(tableNativePtr, columnInfo.connURLIndex, rowIndex, false);
                }

                AuthDataMqtt authDataObj = object2.realmGet$authData();
                if (authDataObj != null) {
                    Long cacheauthData = cache.get(authDataObj);
                    if (cacheauthData == null) {
                        cacheauthData = AuthDataMqttRealmProxy.insertOrUpdate(realm, authDataObj, cache);
                    }
                    Table.nativeSetLink(tableNativePtr, columnInfo.authDataIndex, rowIndex, cacheauthData, false);
                } else {
                    Table.nativeNullifyLink(tableNativePtr, columnInfo.authDataIndex, rowIndex);
                }
            }
        }
    }

    /**
     * Builds an unmanaged copy of a managed object, following links down to maxDepth. Beyond that
     * depth, links become null. The cache records the smallest depth at which each source was
     * copied, so shared or cyclic links reuse one unmanaged instance.
     */
    public static ChatDataMqtt createDetachedCopy(ChatDataMqtt realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        // With maxDepth 0, the top object is copied at depth 0, and authData is asked for at depth
        // 1, which is above 0, so it comes back null.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        // The cache entry holds the unmanaged instance and the smallest depth at which it has been
        // filled.
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        ChatDataMqtt unmanagedObject;
        // A first visit creates the instance and caches it before the fields are copied, so a
        // cycle back to it finds the entry.
        if (cachedObject == null) {
            unmanagedObject = new ChatDataMqtt();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                // Already filled at this depth or a shallower one, so nothing more can be reached
                // and the instance is returned as it is.
                return (ChatDataMqtt)cachedObject.object;
            }
            // Seen before only at a deeper level, for example depth 2 and now depth 1. The same
            // instance is filled again, which lets its links go one level further, and minDepth
            // drops to 1.
            unmanagedObject = (ChatDataMqtt)cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        ChatDataMqttRealmProxyInterface unmanagedCopy = (ChatDataMqttRealmProxyInterface) unmanagedObject;
        ChatDataMqttRealmProxyInterface realmSource = (ChatDataMqttRealmProxyInterface) realmObject;
        // The copy is unmanaged, so setting the id here writes the plain field and does not reach
        // the proxy setter's key check.
        unmanagedCopy.realmSet$id(realmSource.realmGet$id());
        unmanagedCopy.realmSet$readTopic(realmSource.realmGet$readTopic());
        unmanagedCopy.realmSet$writeTopic(realmSource.realmGet$writeTopic());
        unmanagedCopy.realmSet$connURL(realmSource.realmGet$connURL());

        // Deep copy of authData
        unmanagedCopy.realmSet$authData(AuthDataMqttRealmProxy.createDetachedCopy(realmSource.realmGet$authData(), currentDepth + 1, maxDepth, cache));

        // The result is the same instance that was registered in the cache.
        return unmanagedObject;
    }

    /**
     * Overwrites the managed target's fields with the source's values; the primary key stays as it
     * is. The link resolves through the cache or a recursive copyOrUpdate with update forced to
     * true.
     */
    static ChatDataMqtt update(Realm realm, ChatDataMqtt realmObject, ChatDataMqtt newObject, Map<RealmModel, RealmObjectProxy> cache) {
        ChatDataMqttRealmProxyInterface realmObjectTarget = (ChatDataMqttRealmProxyInterface) realmObject;
        ChatDataMqttRealmProxyInterface realmObjectSource = (ChatDataMqttRealmProxyInterface) newObject;
        realmObjectTarget.realmSet$readTopic(realmObjectSource.realmGet$readTopic());
        realmObjectTarget.realmSet$writeTopic(realmObjectSource.realmGet$writeTopic());
        realmObjectTarget.realmSet$connURL(realmObjectSource.realmGet$connURL());
        AuthDataMqtt authDataObj = realmObjectSource.realmGet$authData();
        if (authDataObj == null) {
            realmObjectTarget.realmSet$authData(null);
        } else {
            AuthDataMqtt cacheauthData = (AuthDataMqtt) cache.get(authDataObj);
            if (cacheauthData != null) {
                realmObjectTarget.realmSet$authData(cacheauthData);
            } else {
                // Update mode is passed on, so a linked AuthDataMqtt with an existing key updates
                // its row instead of adding one.
                realmObjectTarget.realmSet$authData(AuthDataMqttRealmProxy.copyOrUpdate(realm, authDataObj, true, cache));
            }
        }
        return realmObject;
    }

    /**
     * Shows each field. The link is shown only as its type name, or null, so the linked object is
     * not expanded.
     */
    @Override
    public String toString() {
        // Getters on an invalid object would throw, so that case returns a fixed text.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("ChatDataMqtt = proxy[");
        stringBuilder.append("{id:");
        stringBuilder.append(realmGet$id());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{readTopic:");
        stringBuilder.append(realmGet$readTopic() != null ? realmGet$readTopic() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{writeTopic:");
        stringBuilder.append(realmGet$writeTopic() != null ? realmGet$writeTopic() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{connURL:");
        stringBuilder.append(realmGet$connURL() != null ? realmGet$connURL() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{authData:");
        // Only the presence of the link is shown; the linked object's fields are not printed.
        stringBuilder.append(realmGet$authData() != null ? "AuthDataMqtt" : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Returns the state set by realm$injectObjectContext, which other helpers read to get the row
     * and Realm.
     */
    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * The hash is based on row identity, meaning the Realm path, table name and row index, and not
     * on field values. It agrees with equals.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getIndex();

        // Uses 17 and 31 in the usual combining pattern, with a null path or name giving 0.
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit row index into an int by XOR of its halves. For row index 5, the high
        // half is 0, so 5 is added.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal when they share the concrete class, the Realm path, the table name and
     * the row index. Field values are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requiring the same class means an unmanaged ChatDataMqtt is never equal to a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        ChatDataMqttRealmProxy aChatDataMqtt = (ChatDataMqttRealmProxy)o;

        String path = proxyState.getRealm$realm().getPath();
        String otherPath = aChatDataMqtt.proxyState.getRealm$realm().getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aChatDataMqtt.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Different rows in the same table of the same Realm are unequal, even when all their
        // field values match.
        if (proxyState.getRow$realm().getIndex() != aChatDataMqtt.proxyState.getRow$realm().getIndex()) return false;

        return true;
    }

}
