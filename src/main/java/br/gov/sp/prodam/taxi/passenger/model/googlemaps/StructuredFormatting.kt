/*
 * Main and secondary text of a prediction, plus matched spans in the main text; each property
 * starts null and stays null if its key is absent.
 */
package br.gov.sp.prodam.taxi.passenger.model.googlemaps

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

// Fields are populated by Jackson; only getters are exposed.
@JsonIgnoreProperties(ignoreUnknown = true)
class StructuredFormatting {
		@JsonProperty("main_text")
        var mainText: String? = null
            private set
		/**
		 * Elements decode as MainTextMatchedSubstringsItem offset and length pairs.
		 */
		@JsonProperty("main_text_matched_substrings")
        var mainTextMatchedSubstrings: List<MainTextMatchedSubstringsItem>? = null
            private set
		@JsonProperty("secondary_text")
        var secondaryText: String? = null
            private set
}
