/*
 * Creates Retrofit service proxies authenticated with the stored user's token. When offline,
 * createService posts EventBus events and returns null. When online, it reads the first Realm
 * User's token and hands it to the private overload, which adds an AuthenticationInterceptor to
 * the injected OkHttp builder and rebuilds the shared retrofit field for later calls.
 */
package br.gov.sp.prodam.taxi.passenger.services

import android.app.Activity
import android.text.TextUtils
import android.util.Log
import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.app.TaxiApplication
import br.gov.sp.prodam.taxi.passenger.constants.DISCOUNT_CLOSE_SCREEN
import br.gov.sp.prodam.taxi.passenger.constants.ERROR
import br.gov.sp.prodam.taxi.passenger.event.DiscountEvent
import br.gov.sp.prodam.taxi.passenger.event.MessageEvent
import br.gov.sp.prodam.taxi.passenger.extension.isNetworkConnected
import br.gov.sp.prodam.taxi.passenger.interceptor.AuthenticationInterceptor
import br.gov.sp.prodam.taxi.passenger.model.User
import br.gov.sp.prodam.taxi.passenger.network.NetworkComponent
import com.auth0.android.jwt.DecodeException
import com.auth0.android.jwt.JWT
import io.realm.Realm
import javax.inject.Inject
import okhttp3.OkHttpClient
import org.greenrobot.eventbus.EventBus
import retrofit2.Retrofit

class NetworkService(var activity: Activity) {

    @Inject
    lateinit var httpClient: OkHttpClient.Builder
    @Inject
    lateinit var builderRetrofit: Retrofit.Builder
    @Inject
    lateinit var retrofit: Retrofit

    private lateinit var user: User

    private var jwt: JWT? = null

    private val networkComponent: NetworkComponent = (activity.application as TaxiApplication).getComponent()

    init {
        // Runs after networkComponent is initialized, since Kotlin runs property initializers and
        // init blocks in declaration order.
        networkComponent.inject(this)
    }

    fun <S> createService(serviceClass: Class<S>): S? {
        return if (isNetworkConnected(activity)) {
            // Fallback when Realm holds no user.
            user = User()
            val realm = Realm.getDefaultInstance()
            val realmUser = realm.where(User::class.java).findFirst()
            if (realmUser != null) {
                user = realmUser
            }
            // The token is read before close, because a managed Realm object cannot be read once
            // its instance is closed.
            val authToken = user.token
            realm.close()
            try {
                jwt = JWT(authToken)
            } catch (e: DecodeException) {
                Log.d("ERROR JWT - ", e.message)
            }
            createService(serviceClass, authToken)
        } else {
            // Callers receive null here, while listeners are told to close the discount screen and
            // show the no-connection error.
            EventBus.getDefault().post(DiscountEvent(DISCOUNT_CLOSE_SCREEN))
            EventBus.getDefault().post(
                MessageEvent(activity.getString(R.string.no_internet_connection), ERROR, false))
            null
        }
    }

    private fun <S> createService(
        serviceClass: Class<S>, authToken: String): S {
        // An empty token leaves the injected Retrofit unchanged, with no auth interceptor.
        if (!TextUtils.isEmpty(authToken)) {
            val interceptor = AuthenticationInterceptor(authToken)

            // Rebuild the Retrofit instance only when the token interceptor is not registered yet
            if (!httpClient.interceptors().contains(interceptor)) {
                httpClient.addInterceptor(interceptor)
                builderRetrofit.client(httpClient.build())
                retrofit = builderRetrofit.build()
            }
        }
        return retrofit.create(serviceClass)
    }
}
