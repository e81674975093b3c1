/*
 * Holds the points string of a route's JSON polyline entry.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class OverviewPolyline {
    var points: String? = null
}
