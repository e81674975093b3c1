/*
 * Bundles an origin, a destination and a payment method for JSON. It is not a Realm class.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude
import java.io.Serializable

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties(ignoreUnknown = true)
class GetFaresModel : Serializable {
    var origin: Geolocation = Geolocation()
    var destination: Geolocation = Geolocation()
    /**
     * This field is nullable, but it starts filled with a new PaymentMethod.
     */
    var associatedPaymentMethod: PaymentMethod? = PaymentMethod()
}
