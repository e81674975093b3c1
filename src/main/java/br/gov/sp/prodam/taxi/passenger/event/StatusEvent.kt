/*
 * Serializable status record stored with Realm, holding an id, a JSON string and a flag; because
 * the primary key defaults to 1, instances not given another key share that key.
 */
package br.gov.sp.prodam.taxi.passenger.event

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.io.Serializable

@RealmClass
open class StatusEvent : RealmModel, Serializable {

    @PrimaryKey
    var primaryKey: Int = 1
    var id: Int = 0
    var json: String? = ""
    var isAboutMe: Boolean = false

}
