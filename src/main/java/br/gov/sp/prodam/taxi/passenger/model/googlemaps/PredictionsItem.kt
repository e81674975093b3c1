/*
 * One autocomplete prediction, read from JSON with unknown keys ignored; every property starts
 * null, so any key the JSON lacks leaves it null, and other code can only read them.
 */
package br.gov.sp.prodam.taxi.passenger.model.googlemaps

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

// Fields are populated by Jackson; only getters are exposed.
@JsonIgnoreProperties(ignoreUnknown = true)
class PredictionsItem {
        var description: String? = null
            private set
        var id: String? = null
            private set
        /**
         * JsonProperty maps the snake_case JSON key onto this camelCase name.
         */
        @JsonProperty("matched_substrings")
        var matchedSubstrings: List<MatchedSubstringsItem>? = null
            private set
        @JsonProperty("place_id")
        var placeId: String? = null
            private set
        var reference: String? = null
            private set
        /**
         * A nested object decoded into StructuredFormatting, which also ignores unknown keys.
         */
        @JsonProperty("structured_formatting")
        var structuredFormatting: StructuredFormatting? = null
            private set
        var terms: List<TermsItem>? = null
            private set
        var types: List<String>? = null
            private set
}
