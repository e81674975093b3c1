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
        val okBuilder = httpClient.newBuilder()
        okBuilder.readTimeout(HTTP_TIMEOUT_HIGH, TimeUnit.SECONDS)
        okBuilder.connectTimeout(HTTP_TIMEOUT_HIGH, TimeUnit.SECONDS)

        val builder = Retrofit.Builder()
                .baseUrl(BuildConfig.SERVER_URL)
                .addConverterFactory(JacksonConverterFactory.create())
                .client(okBuilder.build())

        return builder
    }

    @Provides
    fun retrofit() : Retrofit {

        val retrofit = builderRetrofit().build()

        return retrofit
    }

    @Provides
    fun httpClient() : OkHttpClient.Builder {

        val httpClient = OkHttpClient.Builder()

        return httpClient
    }

    @Provides
    fun loginInterface() : LoginInterface {

        val login = retrofit().create(LoginInterface::class.java)

        return login
    }

    @Provides
    fun racesInterface() : RacesInterface {

        val races = retrofit().create(RacesInterface::class.java)

        return races
    }
}
