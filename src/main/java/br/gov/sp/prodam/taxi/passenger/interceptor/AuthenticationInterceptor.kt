/*
 * Adds an Authorization header of "Bearer " plus authToken to each request in the chain, replacing
 * any header of that name; authToken is a var, so later requests pick up a new token.
 */
package br.gov.sp.prodam.taxi.passenger.interceptor

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class AuthenticationInterceptor(var authToken: String = "") : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response {
        val original = chain?.request()!!

        val requestBuilder = original.newBuilder()
                .header("Authorization", "Bearer $authToken")

        val request = requestBuilder.build()

        return chain.proceed(request)
    }
}
