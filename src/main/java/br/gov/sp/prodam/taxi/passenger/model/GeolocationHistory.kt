/*
 * Records a Geolocation together with a creation time, stored by Realm, with no Jackson
 * annotations.
 */
package br.gov.sp.prodam.taxi.passenger.model

import io.realm.RealmModel
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.Serializable
import java.util.Date
import java.util.UUID

@RealmClass
open class GeolocationHistory : RealmModel, Serializable {
    @PrimaryKey
    @field:Index
    open lateinit var id: String
    open var geolocation: Geolocation? = null
    open var createdAt: Date? = null

    init {
        id = UUID.randomUUID().toString()
        geolocation = Geolocation()
        // createdAt is the moment of construction unless it is set later.
        createdAt = Date()
    }
}
