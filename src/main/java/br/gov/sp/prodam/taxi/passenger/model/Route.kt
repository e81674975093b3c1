/*
 * Jackson model of one route; unknown JSON keys are skipped and snake_case field names match JSON
 * keys directly.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class Route {
    var bounds: Bounds? = null
    var copyrights: String? = null
    var legs: List<Leg>? = null
    var overview_polyline: OverviewPolyline? = null
    var summary: String? = null
    var warnings: List<Any>? = null
    var waypoint_order: List<Any>? = null
}
