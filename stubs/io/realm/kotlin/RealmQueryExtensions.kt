// Stand-in for the Realm library's Kotlin extensions on RealmQuery (in-memory, for running off a device).
package io.realm.kotlin

import io.realm.RealmModel
import io.realm.RealmQuery

/** Matches objects whose field equals any of the values. */
fun <T : RealmModel> RealmQuery<T>.oneOf(propertyName: String, value: Array<String?>): RealmQuery<T> =
    this.`in`(propertyName, value)
