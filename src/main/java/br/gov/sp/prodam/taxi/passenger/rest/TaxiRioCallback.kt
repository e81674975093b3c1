/*
 * Base Retrofit callback that shows a loading indicator when it is built, hides it once a call
 * ends, and keeps the stored User's token current. Every response goes through updateToken, which
 * saves a refreshed header token and answers an UNAUTHORIZED status by logging in again once, and
 * after that by posting an UNAUTHORIZED StatusEvent. Any failure except a timeout also triggers a
 * login with the credentials stored in Realm. Subclasses that override onResponse or onFailure
 * must call super to keep this behaviour.
 */
package br.gov.sp.prodam.taxi.passenger.rest

import android.support.v4.app.FragmentManager
import android.util.Log
import br.gov.sp.prodam.taxi.passenger.BuildConfig
import br.gov.sp.prodam.taxi.passenger.constants.UNAUTHORIZED
import br.gov.sp.prodam.taxi.passenger.event.StatusEvent
import br.gov.sp.prodam.taxi.passenger.extension.hideLoading
import br.gov.sp.prodam.taxi.passenger.extension.showLoading
import br.gov.sp.prodam.taxi.passenger.model.User
import io.realm.Realm
import java.net.SocketTimeoutException
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

/**
 * Implementa o callback para as rotinas Assincronas para tratar os mecanismos de re-autenticação
 */
open class TaxiRioCallback<T>(private val fragmentManager: FragmentManager? = null) : Callback<T> {

    /**
     * Because the indicator appears at construction, each path below ends by hiding it again.
     */
    init {
        showLoading(fragmentManager)
    }

    /**
     * Used only by doLoginAgain, whose plain Callback means a failed re-login never starts another
     * one.
     */
    private val builder = Retrofit.Builder()
            .baseUrl(BuildConfig.SERVER_URL)
            .addConverterFactory(JacksonConverterFactory.create());

    private val retrofit = builder.build()
    private val loginInterface = retrofit.create(LoginInterface::class.java);
    /**
     * Allows one status-triggered re-login per instance; a later UNAUTHORIZED response on the same
     * instance goes straight to funcUnauthorized.
     */
    private var tryAgain = true

    override fun onResponse(call: Call<T>?, response: Response<T>?) {
        this.updateToken(response)
        hideLoading(this.fragmentManager)
        Log.e("TAXI.LOG","Response: $response")
    }

    override fun onFailure(call: Call<T>?, t: Throwable?) {
        Log.e("TAXI.LOG","ERRO: ${t?.message}")
        // A timeout only hides the indicator, while every other failure is answered with a fresh
        // login.
        if(t !is SocketTimeoutException) {
            doLoginAgain()
        }else {
            hideLoading(this.fragmentManager)
        }
    }

    private fun doLoginAgain() {
        // This Realm stays open until the asynchronous login ends; each of the three branches
        // below closes it once.
        val realm = Realm.getDefaultInstance()
        val userLogin = realm.where(User::class.java).findFirst()
        userLogin?.let {
            val user = realm.copyFromRealm(it)

            loginInterface.authenticate(user.login,user.password).enqueue(object : Callback<User> {
                override fun onResponse(call: Call<User>?, response: Response<User>?) {
                    if(response?.code() == 200) {
                        var newUser = response?.body()
                        // Copies the credentials from the stored user so the saved record keeps
                        // them for the next re-login.
                        newUser?.login = user.login
                        newUser?.password = user.password
                        Log.e("NEW TOKEN - ", "token refreshed")
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(realm: Realm) {
                                realm.copyToRealmOrUpdate(newUser)
                            }
                        })
                    }else if(response?.code() == 400) {
                        funcUnauthorized()
                    }
                    realm.close()
                    hideLoading(this@TaxiRioCallback.fragmentManager)
                }

                override fun onFailure(call: Call<User>?, t: Throwable?) {
                    realm.close()
                    hideLoading(this@TaxiRioCallback.fragmentManager)
                }
            })
        } ?: run {
            realm.close()
            hideLoading(this.fragmentManager)
        }
    }

    private fun updateToken(response: Response<T>?) {

        val realm = Realm.getDefaultInstance()

        var token: String = ""
        if(response != null) {
            // A missing header leaves token empty, which skips the update below.
            token = response.headers()?.get("X-Authorization-Refreshed") ?: ""

            // Example: the first UNAUTHORIZED response starts doLoginAgain and clears tryAgain;
            // the next one posts the event instead.
            if (response.code() == UNAUTHORIZED && !tryAgain) {
                funcUnauthorized()
            } else {
                if (response.code() == UNAUTHORIZED && tryAgain) {
                    doLoginAgain()
                    tryAgain = false
                }
            }
        }

        if(token.length > 0) {
            val user = realm.where(User::class.java).findFirst()

            if(user != null) {
                realm.executeTransaction(object : Realm.Transaction {
                    override fun execute(realm: Realm) {
                        user.token = token
                        realm.copyToRealmOrUpdate(user)
                    }
                })
            }else {
                funcUnauthorized()
            }

        }
        realm.close()
    }

    /**
     * Any subscriber on the default EventBus receives a StatusEvent whose id is UNAUTHORIZED.
     */
    internal fun funcUnauthorized() {
        Log.e("TAXIRIO", "401")
        val event = StatusEvent()
        event.id = UNAUTHORIZED

        EventBus.getDefault().post(event)
    }

}
