/*
 * Holds a JSON duration as display text and an integer value.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class Duration {
    var text: String? = null
    var value: Int = 0
}
