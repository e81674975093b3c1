/*
 * Jackson target whose snake_case property names match the JSON keys for waypoints, routes, error
 * message and status; unknown keys are skipped.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class DirectionResults {
    var geocoded_waypoints: List<GeocodedWaypoint>? = null
    var routes: List<Route>? = null
    var error_message: String? = null
    var status: String? = null
}
