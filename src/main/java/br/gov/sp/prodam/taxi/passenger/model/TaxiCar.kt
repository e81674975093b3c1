/*
 * Taxi car stored in Realm by string id with its position, mapped by Jackson without unknown or
 * default-valued fields.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import com.google.android.gms.maps.model.Marker

import io.realm.RealmModel
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@RealmClass
open class TaxiCar : RealmModel, Serializable {
    @PrimaryKey
    open var id: String = ""

    open var position: Position = Position()

    /**
     * Map marker kept only in memory: excluded from both Realm storage and JSON.
     */
    @JsonIgnore
    @Ignore
    open var markerTaxiCar: Marker? = null
}
