/*
 * Pairs an origin and a destination Geolocation with a distance string as one route record that
 * Realm stores and Jackson maps.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.Serializable
import java.util.UUID

@RealmClass
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties(ignoreUnknown = true)
open class GeolocationData : RealmModel, Serializable {

    @PrimaryKey
    @JsonIgnore
    open lateinit var id: String
    open lateinit var origin: Geolocation
    open lateinit var destination: Geolocation
    open lateinit var distance: String

    /**
     * Each instance builds two separate Geolocation objects, each with its own UUID, so origin and
     * destination never share a primary key at creation.
     */
    init {
        id = UUID.randomUUID().toString()
        origin = Geolocation()
        destination = Geolocation()
        distance = ""
    }
}
