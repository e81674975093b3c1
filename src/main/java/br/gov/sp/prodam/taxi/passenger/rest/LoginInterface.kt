/*
 * Retrofit endpoint that posts login and password as form fields and returns a User;
 * TaxiRioCallback also calls it to log in again.
 */
package br.gov.sp.prodam.taxi.passenger.rest

import br.gov.sp.prodam.taxi.passenger.model.User
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface LoginInterface {

    @FormUrlEncoded
    @POST("authentication/login")
    fun authenticate(@Field("login") login:String,@Field("password") password: String) : Call<User>

}
