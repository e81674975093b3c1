/*
 * Holds one matched span as an offset and length, each null when absent.
 */
package br.gov.sp.prodam.taxi.passenger.model.googlemaps

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class MatchedSubstringsItem(
	val offset: Int? = null,
	val length: Int? = null
)
