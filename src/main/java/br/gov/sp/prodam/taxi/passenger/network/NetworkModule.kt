/*
 * Supplies Dagger with a Retrofit setup for the app server, with Jackson conversion and an OkHttp
 * client whose read and connect timeouts are both HTTP_TIMEOUT_HIGH seconds, plus proxies for
 * LoginInterface and RacesInterface. The providers call one another directly and carry no scope,
 * so each injection builds a fresh client, Retrofit and proxy.
 */
package br.gov.sp.prodam.taxi.passenger.network

import br.gov.sp.prodam.taxi.passenger.BuildConfig
import br.gov.sp.prodam.taxi.passenger.constants.HTTP_TIMEOUT_HIGH
import br.gov.sp.prodam.taxi.passenger.rest.LoginInterface
import br.gov.sp.prodam.taxi.passenger.rest.RacesInterface
import dagger.Module
import dagger.Provides
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

@Module
class NetworkModule {

    @Provides
    fun builderRetrofit() : Retrofit.Builder {

        val httpClient = OkHttpClient()
        // Deriving a builder from a default client means only the two timeouts below differ from
        // OkHttp's defaults.
        val okBuilder = httpClient.newBuilder()
        okBuilder.readTimeout(HTTP_TIMEOUT_HIGH, TimeUnit.SECONDS)
        okBuilder.connectTimeout(HTTP_TIMEOUT_HIGH, TimeUnit.SECONDS)

        return Retrofit.Builder()
                .baseUrl(BuildConfig.SERVER_URL)
                .addConverterFactory(JacksonConverterFactory.create())
                .client(okBuilder.build())
    }

    @Provides
    fun retrofit() : Retrofit {

        return builderRetrofit().build()
    }

    @Provides
    fun httpClient() : OkHttpClient.Builder {

        return OkHttpClient.Builder()
    }

    @Provides
    fun loginInterface() : LoginInterface {

        return retrofit().create(LoginInterface::class.java)
    }

    @Provides
    fun racesInterface() : RacesInterface {

        return retrofit().create(RacesInterface::class.java)
    }
}
