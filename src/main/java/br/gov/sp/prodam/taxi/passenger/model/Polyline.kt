/*
 * Wraps a single nullable points string read from JSON, and other JSON fields are ignored.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class Polyline {
    var points: String? = null
}
