/*
 * Retrofit endpoints for a ride: fetching fare options for a GetFaresModel, creating a Race, and
 * then rating it, declining to rate, or cancelling it.
 */
package br.gov.sp.prodam.taxi.passenger.rest

import br.gov.sp.prodam.taxi.passenger.model.GetFaresModel
import br.gov.sp.prodam.taxi.passenger.model.Race
import br.gov.sp.prodam.taxi.passenger.model.RaceDiscount
import br.gov.sp.prodam.taxi.passenger.model.Rating
import java.util.ArrayList
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface RacesInterface {

    @POST("races/getFares")
    fun getFares(@Body getFaresModel: GetFaresModel) : Call<ArrayList<RaceDiscount>>

    @POST("races/create")
    fun requestTaxi(@Body race: Race) : Call<Race>

    @POST("races/rating")
    fun rating(@Body rating: Rating) : Call<Any>

    /**
     * Neither this call nor cancelRace sends a body, so nothing in the request itself names the
     * race.
     */
    @POST("races/notRating")
    fun notRating() : Call<Any>

    @POST("races/cancel")
    fun cancelRace() : Call<Any>

}
