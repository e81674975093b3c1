/*
 * Holds one matched span of the main text; a missing offset or length stays null.
 */
package br.gov.sp.prodam.taxi.passenger.model.googlemaps

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class MainTextMatchedSubstringsItem(
	val offset: Int? = null,
	val length: Int? = null
)
