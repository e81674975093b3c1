/*
 * Jackson-mapped pair of northeast and southwest corners; unknown JSON fields are skipped.
 */
package br.gov.sp.prodam.taxi.passenger.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class Bounds {
    var northeast: Northeast? = null
    var southwest: Southwest? = null
}
