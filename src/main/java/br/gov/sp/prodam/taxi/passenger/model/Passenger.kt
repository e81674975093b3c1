/*
 * Stores the passenger in Realm and maps it to JSON, linking one current race and one optional
 * payment method.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.io.Serializable

/**
 * This entity represents Passenger.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@RealmClass
open class Passenger() : RealmModel, Serializable {

    @JsonIgnore
    @PrimaryKey
    open var id = 0

    open lateinit var currentRace: Race

    open var associatedPaymentMethod: PaymentMethod? = null

    /**
     * Every new instance gets primary key 1, a blank Race and a WITHOUT_PAYMENT method, so
     * currentRace is never left uninitialized.
     */
    init {
        id = 1
        currentRace = Race()
        associatedPaymentMethod = PaymentMethod()
    }
}
