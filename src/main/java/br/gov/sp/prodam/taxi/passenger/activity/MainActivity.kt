/*
 * Routes the app at start-up either to the login flow or straight to HomeActivity. It clears
 * stored race data, reads the first User saved in Realm, and if one exists re-authenticates with
 * its stored login and password through the injected LoginInterface. A 200 reply refreshes the
 * stored user, opens HomeActivity and sends the Firebase push token to the server when it differs
 * from the stored one. Any other reply, a failure while online, or no stored user leads to
 * loadLogin and requestAllPermissions, while a failure while offline still opens HomeActivity.
 * mRealm is opened in onCreate, reopened in onResume and closed in onDestroy.
 */
package br.gov.sp.prodam.taxi.passenger.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.app.TaxiApplication
import br.gov.sp.prodam.taxi.passenger.extension.deleteRaceFromRealm
import br.gov.sp.prodam.taxi.passenger.extension.isNetworkConnected
import br.gov.sp.prodam.taxi.passenger.extension.loadLogin
import br.gov.sp.prodam.taxi.passenger.extension.requestAllPermissions
import br.gov.sp.prodam.taxi.passenger.model.User
import br.gov.sp.prodam.taxi.passenger.rest.AboutMeInterface
import br.gov.sp.prodam.taxi.passenger.rest.LoginInterface
import br.gov.sp.prodam.taxi.passenger.rest.TaxiRioCallback
import br.gov.sp.prodam.taxi.passenger.services.NetworkService
import com.google.firebase.iid.FirebaseInstanceId
import io.realm.Realm
import javax.inject.Inject
import org.jetbrains.anko.startActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    lateinit var mRealm: Realm

    @Inject
    lateinit var loginInterface: LoginInterface


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Fills the @Inject loginInterface field, so it must run before the authenticate call
        // below.
        TaxiApplication.networkComponent.inject(this)
        mRealm = Realm.getDefaultInstance()
        deleteRaceFromRealm()

        var user = mRealm.where(User::class.java).findFirst()
        if (user != null) {
            // A detached copy keeps login and password readable in the async callback even after
            // onResume closes and replaces mRealm.
            user = mRealm.copyFromRealm(user)
            loginInterface.authenticate(user.login, user.password).enqueue(object : Callback<User> {

                override fun onResponse(call: Call<User>?, response: Response<User>?) {
                    // A null response also lands here, since the safe call yields null, which is
                    // not 200.
                    if (response?.code() != 200) {
                        this@MainActivity.loadLogin(this@MainActivity.mRealm)
                        requestAllPermissions(this@MainActivity)
                    } else {
                        logUser(user?.login)
                        val userResponse = response.body()
                        // The local login and password are copied onto the server's User before
                        // saving, so the next start can authenticate again.
                        userResponse?.login = user.login
                        userResponse?.password = user.password
                        mRealm.executeTransaction {
                            r -> r.copyToRealmOrUpdate(userResponse)
                        }
                        this@MainActivity.loadMaps()
                        val instance = FirebaseInstanceId.getInstance()
                        // A null token, as before Firebase has issued one, means nothing is sent.
                        instance.token?.let { this@MainActivity.savePushToken(it) }
                    }


                }

                override fun onFailure(call: Call<User>?, t: Throwable?) {
                    // Being offline is treated as a reason to keep the saved session, not as a
                    // failed login.
                    if(!isNetworkConnected(this@MainActivity)){
                        this@MainActivity.loadMaps()
                    } else {
                        this@MainActivity.loadLogin(this@MainActivity.mRealm)
                        requestAllPermissions(this@MainActivity)
                    }

                }
            })
        } else {
            this@MainActivity.loadLogin(this@MainActivity.mRealm)
            requestAllPermissions(this@MainActivity)
        }
    }

    private fun loadMaps() {
        // Finishing first keeps MainActivity off the back stack under HomeActivity.
        finish()
        startActivity<HomeActivity>()
    }

    override fun onDestroy() {
        super.onDestroy()
        mRealm.close()
    }

    override fun onResume() {
        super.onResume()
        // The instance from onCreate is closed here and replaced with a fresh one on each resume.
        mRealm.close()
        mRealm = Realm.getDefaultInstance()
    }

    private fun logUser(login:String?) {
    }

    private fun savePushToken(pushToken: String) {
        mRealm = Realm.getDefaultInstance()
        var user = mRealm.where(User::class.java).findFirst()

        var tokenDB = ""

        // tokenDB stays empty when there is no user or no stored token, which forces the server
        // call; for example, a stored "abc" against a new "abc" skips it.
        if (user != null && user.pushToken.isNotEmpty()) {
            tokenDB = user.pushToken
        }
        if (tokenDB.isEmpty() || tokenDB != pushToken) {
            //Create and save again pushToken
            val aboutMeInterface: AboutMeInterface? = NetworkService(this).createService(AboutMeInterface::class.java)
            val call: Call<Any>? = aboutMeInterface?.savePushToken(pushToken)
            if (aboutMeInterface != null && call != null) {
                call.enqueue(object : TaxiRioCallback<Any>() {
                    override fun onFailure(call: Call<Any>?, t: Throwable?) {
                        super.onFailure(call, t)
                        Log.e("TAXI.LOG", t?.message.toString())
                    }

                    override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
                        super.onResponse(call, response)
                        this@MainActivity.mRealm.executeTransaction {
                            realm ->
                            user?.pushToken = FirebaseInstanceId.getInstance().token.toString()
                            user?.let { realm.copyToRealmOrUpdate(it) }
                        }
                        Log.d("TAXI.LOG", "Firebase token " + FirebaseInstanceId.getInstance().token)
                        Log.d("TAXI.LOG", "SAVE PUSH TOKEN " + response?.code())
                    }

                })
            }
        }
    }
}
