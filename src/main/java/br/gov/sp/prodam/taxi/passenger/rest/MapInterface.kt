/*
 * Retrofit queries in the Google Maps web API format for place autocompletion and for driving
 * directions, returning PlaceAutocomplete and DirectionResults.
 */
package br.gov.sp.prodam.taxi.passenger.rest

import br.gov.sp.prodam.taxi.passenger.model.DirectionResults
import br.gov.sp.prodam.taxi.passenger.model.googlemaps.PlaceAutocomplete
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface MapInterface {

    /**
     * Kotlin callers that leave out the trailing parameters get the defaults written here,
     * limiting results to Brazil and answers to Portuguese.
     */
    @GET("/maps/api/place/autocomplete/json")
    fun autoComplete(@Query("input") input: String,@Query("key") key: String,
                     @Query("location") location:String,
                     @Query("radius") radius:String = "0.01",
                     @Query("components") components:String = "country:br",
                     @Query("language") language:String = "pt-BR") : Call<PlaceAutocomplete>

    /**
     * A departure_time of now with the best_guess traffic model asks for a travel time that takes
     * current traffic into account.
     */
    @GET("maps/api/directions/json")
    fun getRoute(@Query("origin") origin: String,@Query("destination") destination: String,
                 @Query("key") key: String,
                 @Query("traffic_model") trafficModel:String = "best_guess",
                 @Query("departure_time") departureTime:String = "now",
                 @Query("language") language:String = "pt-BR") : Call<DirectionResults>

}
