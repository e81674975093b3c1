/*
 * Persists the payment method a passenger picked as the integer index and label of a
 * PaymentMethodEnum entry.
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
 * This entity represents a payment method.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@RealmClass
open class PaymentMethod() : RealmModel, Serializable {

    @JsonIgnore
    @PrimaryKey
    var id = 0

    open var pindex = 0

    open lateinit var name: String

    /**
     * New instances default to primary key 1 and WITHOUT_PAYMENT, which gives pindex 0 and its
     * description. PaymentMethodEnum.from(pindex) maps the stored index back to an entry.
     */
    init {
        id = 1
        pindex = PaymentMethodEnum.WITHOUT_PAYMENT.index
        name =  PaymentMethodEnum.WITHOUT_PAYMENT.description
    }

}
