/*
 * Holds a taxi driver's profile, car details, route data and rating, stored by Realm and mapped to
 * and from JSON by Jackson. The nested Geolocation, GeolocationData and Rating objects are built
 * in init, so no lateinit field is unset on a fresh instance.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.Serializable

@RealmClass
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties(ignoreUnknown = true)
open class Driver : RealmModel, Serializable {

    /**
     * Every instance gets id 1, and JsonIgnore keeps JSON from setting or writing it.
     */
    @PrimaryKey
    @JsonIgnore
    open var id = 1
    open lateinit var taxiDriverId: String
    open var displayName: String = ""
    open lateinit var phoneNumber: String
    open lateinit var carModel: String
    open lateinit var carLicensePlate: String
    open lateinit var average: String
    open lateinit var carColor: String
    open var photo: String? = null
    open lateinit var addressAcceptedRace: Geolocation
    open lateinit var geolocationData: GeolocationData
    open lateinit var rating: Rating

    /**
     * These values are the baseline that NON_DEFAULT compares against, so a field that is still an
     * empty string is left out of serialized JSON.
     */
    init {
        taxiDriverId = ""
        displayName = ""
        phoneNumber = ""
        carModel = ""
        carLicensePlate = ""
        average = ""
        carColor = ""
        photo = ""
        addressAcceptedRace = Geolocation()
        geolocationData = GeolocationData()
        rating = Rating()
    }
}
