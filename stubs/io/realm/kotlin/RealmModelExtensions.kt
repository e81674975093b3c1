// Stand-in for the Realm library's Kotlin extensions on RealmModel (in-memory, for running off a device).
package io.realm.kotlin

import io.realm.RealmModel
import io.realm.RealmObject

/** Deletes this stored object from its Realm; must run inside a write transaction. */
fun RealmModel.deleteFromRealm() {
    RealmObject.deleteFromRealm(this)
}
