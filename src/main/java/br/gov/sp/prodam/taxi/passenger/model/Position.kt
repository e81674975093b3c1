/*
 * Stores a latitude/longitude pair as strings in Realm, keyed by a random UUID, and turns it into
 * a Google Maps LatLng when asked.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.google.android.gms.maps.model.LatLng

import io.realm.RealmModel
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.io.Serializable
import java.util.UUID

/**
 * This entity represents a geographic position.
 */
@RealmClass
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
open class Position : Serializable, RealmModel {
    @JsonIgnore
    @PrimaryKey
    @Index
    open var id: String

    open var lat: String

    open var lng: String

    /**
     * This runs before either constructor body, so every instance gets a new UUID. The
     * two-argument constructor then overwrites the empty coordinates.
     */
    init {
        id = UUID.randomUUID().toString()
        lat = ""
        lng = ""
    }

    constructor()

    fun obtainLatLng():LatLng{
        return LatLng(lat.toDouble(), lng.toDouble())
    }

    constructor(lat: String, lng: String) {
        this.lat = lat
        this.lng = lng
    }
}
