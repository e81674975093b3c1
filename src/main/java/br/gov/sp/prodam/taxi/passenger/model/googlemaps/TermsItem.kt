/*
 * One term of a prediction, with its text and offset, each null when absent.
 */
package br.gov.sp.prodam.taxi.passenger.model.googlemaps

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class TermsItem(
	val offset: Int? = null,
	val value: String? = null
)
