/*
 * Holds a display text and a numeric value; value stays 0 when absent.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class Distance {
    var text: String? = null
    var value: Int = 0
}
