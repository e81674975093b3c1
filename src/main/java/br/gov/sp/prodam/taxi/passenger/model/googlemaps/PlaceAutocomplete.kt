/*
 * Top-level autocomplete response; predictions default to empty, while a missing status stays
 * null.
 */
package br.gov.sp.prodam.taxi.passenger.model.googlemaps

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class PlaceAutocomplete(
    val predictions: List<PredictionsItem> = emptyList(),
    val status: String? = null
)
