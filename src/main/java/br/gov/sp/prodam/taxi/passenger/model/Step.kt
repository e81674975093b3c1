/*
 * Jackson model of one step in a route leg; every field is nullable and unknown JSON keys are
 * ignored.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class Step {
    var distance: Distance? = null
    var duration: Duration? = null
    var end_location: EndLocation? = null
    var html_instructions: String? = null
    var polyline: Polyline? = null
    var start_location: StartLocation? = null
    var travel_mode: String? = null
    var maneuver: String? = null
}
