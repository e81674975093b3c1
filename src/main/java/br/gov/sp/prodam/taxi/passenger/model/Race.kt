package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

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

    @JsonIgnore
    @PrimaryKey
    open var id:Int = 0

    open var raceId: String

    open var geolocationData: GeolocationData

    open var statusId = 0

    open var status: String


    open var raceDiscount: RaceDiscount

    open var price: String

    open var discount: String

    open var total: String

    open var minPrice: String


    open var priceToPay: String

    open var discountValue: String


    open var timeOut: String

    open var driver: Driver

    open var message: String

    open var chatData: ChatDataMqtt


    /**
     * Each non-nullable field gets a value here, and nested objects start as fresh defaults rather
     * than null.
     */
    init {
        id = 1
        raceId = ""
        geolocationData = GeolocationData()
        // Starts at 99, not the field's declared 0.
        statusId = 99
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
