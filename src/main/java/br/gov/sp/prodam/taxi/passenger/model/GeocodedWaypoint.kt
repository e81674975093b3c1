/*
 * Maps one JSON waypoint entry. Property names match snake_case keys, and unknown keys are
 * skipped.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class GeocodedWaypoint {
    var geocoder_status: String? = null
    var place_id: String? = null
    var types: List<String>? = null
}
