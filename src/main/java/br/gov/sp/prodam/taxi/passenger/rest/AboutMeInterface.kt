/*
 * Retrofit endpoints for the passenger's own profile: a form-encoded post of a push token and a
 * body post of the chosen PaymentMethod.
 */
package br.gov.sp.prodam.taxi.passenger.rest

import br.gov.sp.prodam.taxi.passenger.model.PaymentMethod
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AboutMeInterface {

    @FormUrlEncoded
    @POST("aboutme/savePushToken")
    fun savePushToken(@Field("pushToken") pushToken:String) : Call<Any>

    @POST("/aboutme/setmypaymentmethod")
    fun setMyPaymentMethod(@Body paymentMethod: PaymentMethod) : Call<Any>

}
