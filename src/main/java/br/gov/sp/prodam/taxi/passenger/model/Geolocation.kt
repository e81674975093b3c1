/*
 * Describes one place by its address text, place id and a nested Position. Realm stores it and
 * Jackson maps it, and Driver, GeolocationData and GetFaresModel embed it.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import io.realm.RealmModel
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.Serializable
import java.util.UUID

@RealmClass
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties(ignoreUnknown = true)
open class Geolocation : RealmModel, Serializable {

    @PrimaryKey
    @Index
    @JsonIgnore
    open lateinit var id: String
    open lateinit var formattedAddress: String
    open lateinit var position: Position
    open lateinit var typedAddress: String
    open lateinit var placeId: String

    /**
     * Each construction, including the one Jackson performs when reading JSON, draws a new random
     * UUID as the primary key, since id is never read from JSON.
     */
    init {
        id = UUID.randomUUID().toString()
        formattedAddress = ""
        position = Position()
        typedAddress = ""
        placeId = ""
    }
}
