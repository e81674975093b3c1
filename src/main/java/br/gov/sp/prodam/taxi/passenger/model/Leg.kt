/*
 * Maps one leg of a JSON route: distance, durations, end points and steps, with names that follow
 * snake_case keys.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class Leg {
    var distance: Distance? = null
    var duration: Duration? = null
    var duration_in_traffic: Duration? = null
    var end_address: String? = null
    var end_location: EndLocation? = null
    var start_address: String? = null
    var start_location: StartLocation? = null
    var steps: List<Step>? = null
    /**
     * These lists keep raw Jackson values, because their element type is Any.
     */
    var traffic_speed_entry: List<Any>? = null
    var via_waypoint: List<Any>? = null
}
