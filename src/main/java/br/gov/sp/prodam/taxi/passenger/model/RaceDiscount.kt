/*
 * Stores a discount offer for a race, with estimated price, fare and flag text and a count of
 * drivers.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@RealmClass
open class RaceDiscount() : RealmModel, Serializable{

    /**
     * This is the Realm primary key, kept apart from the string id that JSON does carry. Every new
     * instance starts at 1, and the string fields start empty.
     */
    @PrimaryKey
    @JsonIgnore
    open var idRaceDiscount : Int = 0

    open lateinit var id: String

    open lateinit var estimatedPrice: String

    open lateinit var fare: String

    open lateinit var flag: String

    open var amountOfDrivers: Int = 0


    init {
        idRaceDiscount = 1
        id = ""
        estimatedPrice = ""
        fare = ""
        flag = ""
    }

}
