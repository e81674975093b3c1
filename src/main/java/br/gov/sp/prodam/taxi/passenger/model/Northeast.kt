/*
 * Plain latitude and longitude pair read by Jackson, ignoring unknown fields.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class Northeast {
    var lat: Double = 0.0
    var lng: Double = 0.0
}
