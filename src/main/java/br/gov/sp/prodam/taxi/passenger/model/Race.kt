/*
 * Models a taxi race as a Realm and JSON object that holds route data, pricing strings, a driver
 * and chat data. It also adds an extension that deletes the race's linked location and driver
 * records from a Realm. The init block gives every lateinit property a non-null default, so none
 * of them is unset after construction. removeFromRealm walks those same references to find the
 * rows it must delete.
 */
package br.gov.sp.prodam.taxi.passenger.model

import br.gov.sp.prodam.taxi.passenger.constants.WITHOUT_RACE

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

import io.realm.Realm
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.io.Serializable

/**
 * This entity represents a Race.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@RealmClass
open class Race() : RealmModel, Serializable{

    /**
     * This field is excluded from JSON, and the init block sets it to 1 for every new race.
     */
    @JsonIgnore
    @PrimaryKey
    open var id:Int = 0

    open lateinit var raceId: String

    open lateinit var geolocationData: GeolocationData

    open var statusId = 0

    open lateinit var status: String


    open lateinit var raceDiscount: RaceDiscount

    /**
     * Prices, discounts and totals are kept as strings and stay empty until they are filled.
     */
    open lateinit var price: String

    open lateinit var discount: String

    open lateinit var total: String

    open lateinit var minPrice: String


    open lateinit var priceToPay: String

    open lateinit var discountValue: String


    open lateinit var timeOut: String

    open lateinit var driver: Driver

    open lateinit var message: String

    open lateinit var chatData: ChatDataMqtt


    /**
     * Builds a fresh child object for each reference, so two new races never share nested
     * instances.
     */
    init {
        id = 1
        raceId = ""
        geolocationData = GeolocationData()
        // Starts at WITHOUT_RACE, not the field's declared 0.
        statusId = WITHOUT_RACE
        status = ""
        raceDiscount = RaceDiscount()
        price = ""
        discount = ""
        total = ""
        minPrice = ""
        priceToPay = ""
        discountValue = ""
        timeOut = ""
        driver = Driver()
        message = ""
        chatData = ChatDataMqtt()
    }
}

/**
 * Deletes the Position, Geolocation, GeolocationData and Driver rows linked from this race,
 * including the driver's own route and accepted-race address, matching each by its id field. The
 * Race row itself stays in place. Realm permits deleteAllFromRealm only inside a write
 * transaction, so callers must wrap this call in one.
 */
fun Race.removeFromRealm(realm: Realm) {
    // Every lookup runs before any deletion, because Realm throws when reading fields of a deleted
    // managed object. Paths such as geolocationData.origin.position are therefore resolved while
    // the whole graph still exists.
    val geolocationData = realm.where(GeolocationData::class.java).equalTo("id",this.geolocationData.id).findAll()
    val geolocationOrigin = realm.where(Geolocation::class.java).equalTo("id",this.geolocationData.origin.id).findAll()
    val geolocationDestination = realm.where(Geolocation::class.java).equalTo("id",this.geolocationData.destination.id).findAll()
    val geolocationPositionOrigin = realm.where(Position::class.java).equalTo("id",this.geolocationData.origin.position.id).findAll()
    val geolocationPositionDestination = realm.where(Position::class.java).equalTo("id",this.geolocationData.destination.position.id).findAll()

    // Driver branch: the driver row, its own GeolocationData, and that data's origin and
    // destination with their positions.
    val driver = realm.where(Driver::class.java).equalTo("id",this.driver.id).findAll()
    val geolocationDataDriver = realm.where(GeolocationData::class.java).equalTo("id",this.driver.geolocationData.id).findAll()
    val geolocationOriginDriver = realm.where(Geolocation::class.java).equalTo("id",this.driver.geolocationData.origin.id).findAll()
    val geolocationDestinationDriver = realm.where(Geolocation::class.java).equalTo("id",this.driver.geolocationData.destination.id).findAll()
    val geolocationPositionOriginDriver = realm.where(Position::class.java).equalTo("id",this.driver.geolocationData.origin.position.id).findAll()
    val geolocationPositionDestinationDriver = realm.where(Position::class.java).equalTo("id",this.driver.geolocationData.destination.position.id).findAll()

    // The address where the driver accepted the race is a separate Geolocation with its own
    // Position.
    val addressAcceptedRace = realm.where(Geolocation::class.java).equalTo("id",this.driver.addressAcceptedRace.id).findAll()
    val addressAcceptedPosition = realm.where(Position::class.java).equalTo("id",this.driver.addressAcceptedRace.position.id).findAll()

    // Each result set is deleted only when it is non-empty. An id with no matching row is skipped,
    // so children that were never saved are simply passed over.
    if(geolocationPositionDestination != null && geolocationPositionDestination.isNotEmpty()) geolocationPositionDestination.deleteAllFromRealm()
    if(geolocationPositionOrigin != null && geolocationPositionOrigin.isNotEmpty()) geolocationPositionOrigin.deleteAllFromRealm()
    if(geolocationDestination != null && geolocationDestination.isNotEmpty()) geolocationDestination.deleteAllFromRealm()
    if(geolocationOrigin != null && geolocationOrigin.isNotEmpty()) geolocationOrigin.deleteAllFromRealm()
    if(geolocationData != null && geolocationData.isNotEmpty()) geolocationData.deleteAllFromRealm()
    if(driver != null && driver.isNotEmpty()) driver.deleteAllFromRealm()
    if(geolocationOriginDriver != null && geolocationOriginDriver.isNotEmpty()) geolocationOriginDriver.deleteAllFromRealm()
    if(geolocationDestinationDriver != null && geolocationDestinationDriver.isNotEmpty()) geolocationDestinationDriver.deleteAllFromRealm()
    if(geolocationDataDriver != null && geolocationDataDriver.isNotEmpty()) geolocationDataDriver.deleteAllFromRealm()
    if(geolocationPositionOriginDriver != null && geolocationPositionOriginDriver.isNotEmpty()) geolocationPositionOriginDriver.deleteAllFromRealm()
    if(geolocationPositionDestinationDriver != null && geolocationPositionDestinationDriver.isNotEmpty()) geolocationPositionDestinationDriver.deleteAllFromRealm()
    if(addressAcceptedRace != null && addressAcceptedRace.isNotEmpty()) addressAcceptedRace.deleteAllFromRealm()
    if(addressAcceptedPosition != null && addressAcceptedPosition.isNotEmpty()) addressAcceptedPosition.deleteAllFromRealm()


}
