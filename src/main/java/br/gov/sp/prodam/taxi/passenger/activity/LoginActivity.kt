/*
 * Runs the passenger login screen. Email and password are checked when a field loses focus; the
 * login button, or the keyboard's Go action, reads those results and calls the injected
 * LoginInterface. On HTTP 200 the user is stored in Realm, the Firebase push token is sent to the
 * server through savePushToken, and HomeActivity is started. The register link opens a WebFragment
 * dialog, and the forgot-password link opens an external browser. EventBus events close dialogs
 * only between onStart and onStop. Of the LocationListener callbacks, only onProviderDisabled does
 * more than log: it opens the GPS-unavailable screen.
 */
package br.gov.sp.prodam.taxi.passenger.activity

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.LinearLayoutCompat
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import br.gov.sp.prodam.taxi.passenger.BuildConfig
import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.app.TaxiApplication
import br.gov.sp.prodam.taxi.passenger.constants.CLOSE_ALERT
import br.gov.sp.prodam.taxi.passenger.constants.CLOSE_DIALOG
import br.gov.sp.prodam.taxi.passenger.constants.SCREEN_ERROR
import br.gov.sp.prodam.taxi.passenger.constants.WEB_DIALOG_KEY
import br.gov.sp.prodam.taxi.passenger.constants.WEB_DIALOG_TAG
import br.gov.sp.prodam.taxi.passenger.event.MessageEvent
import br.gov.sp.prodam.taxi.passenger.extension.closeAlert
import br.gov.sp.prodam.taxi.passenger.extension.closeDialog
import br.gov.sp.prodam.taxi.passenger.extension.deleteAllUsers
import br.gov.sp.prodam.taxi.passenger.extension.hideLoading
import br.gov.sp.prodam.taxi.passenger.extension.isNetworkConnected
import br.gov.sp.prodam.taxi.passenger.extension.showDialogError
import br.gov.sp.prodam.taxi.passenger.extension.showLoading
import br.gov.sp.prodam.taxi.passenger.extension.snackSuccess
import br.gov.sp.prodam.taxi.passenger.extension.startActivityGpsUnavailable
import br.gov.sp.prodam.taxi.passenger.fragment.WebFragment
import br.gov.sp.prodam.taxi.passenger.model.User
import br.gov.sp.prodam.taxi.passenger.rest.AboutMeInterface
import br.gov.sp.prodam.taxi.passenger.rest.LoginInterface
import br.gov.sp.prodam.taxi.passenger.rest.TaxiRioCallback
import br.gov.sp.prodam.taxi.passenger.services.NetworkService

import com.google.firebase.iid.FirebaseInstanceId

import io.realm.Realm

import javax.inject.Inject

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.sdk25.coroutines.onClick

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own LocationListener, so onDestroy can pass this to removeUpdates.
 */
class LoginActivity : AppCompatActivity(), LocationListener {

    /**
     * Filled in by the injection call in onCreate, which must run before any login click reaches
     * authenticate.
     */
    @Inject
    lateinit var loginInterface: LoginInterface
    /**
     * Set only by the password field's focus listener and read by the login button; a click before
     * any focus change finds it false.
     */
    private var isErrorPassword = false
    /**
     * Same rule as isErrorPassword, for the email field.
     */
    private var isErrorLogin = false
    /**
     * Counts logo taps; it is reset to zero when it reaches 5, so every fifth tap shows the
     * version.
     */
    private var clickCounter = 0
    private lateinit var locationManager: LocationManager
    /**
     * Shared by authenticate and savePushToken; each one reassigns it to a new default Realm
     * instance.
     */
    lateinit var mRealm: Realm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // No enter animation; the outgoing screen fades out.
        overridePendingTransition(0, R.anim.fade_out)

        TaxiApplication.networkComponent.inject(this)

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        findViewById<TextInputEditText>(R.id.editTextLogin).setOnFocusChangeListener { _, hasFocus ->
            val layout = findViewById<TextInputLayout>(R.id.inputLayoutLogin)
            // Validates only on blur. Gaining focus clears both the message and the flag, so the
            // user never sees an old error while typing.
            if (!hasFocus) {
                if (!isValidEmail(findViewById<TextInputEditText>(R.id.editTextLogin).text)) {
                    layout.error = getString(R.string.error_invalid_email)
                    isErrorLogin = true
                } else {
                    layout.error = null
                    isErrorLogin = false
                }
            } else {
                layout.error = null
                isErrorLogin = false
            }
        }

        findViewById<TextInputEditText>(R.id.editTextPassword).setOnFocusChangeListener { _, hasFocus ->
            val layout = findViewById<TextInputLayout>(R.id.inputLayoutPassword)
            if (!hasFocus) {
                if (!isValidPassword(findViewById<TextInputEditText>(R.id.editTextPassword).text)) {
                    layout.error = getString(R.string.error_invalid_password)
                    isErrorPassword = true
                } else {
                    layout.error = null
                    isErrorPassword = false
                }
            } else {
                layout.error = null
                isErrorPassword = false
            }
        }

        // Both flags must be clear and the network up. The button is then disabled so repeated
        // taps cannot queue duplicate requests; both callbacks in authenticate enable it again.
        // Otherwise the error messages of the flagged fields are set again.
        findViewById<AppCompatButton>(R.id.btn_login).setOnClickListener { v ->
            if (!isErrorPassword && !isErrorLogin) {
                if (isNetworkConnected(this)) {
                    v?.isEnabled = false
                    val user =
                        User(
                            login = findViewById<TextInputEditText>(R.id.editTextLogin).text.toString(),
                            password = findViewById<TextInputEditText>(R.id.editTextPassword).text.toString()
                        )
                    authenticate(user)
                } else {
                    showMsgNoInternetConnection()
                }
            } else if (isErrorLogin && isErrorPassword) {
                findViewById<TextInputLayout>(R.id.inputLayoutPassword).error =
                    getString(R.string.error_invalid_password)
                findViewById<TextInputLayout>(R.id.inputLayoutLogin).error =
                    getString(R.string.error_invalid_email)
            } else if (isErrorLogin) {
                findViewById<TextInputLayout>(R.id.inputLayoutLogin).error =
                    getString(R.string.error_invalid_email)
            } else if (isErrorPassword) {
                findViewById<TextInputLayout>(R.id.inputLayoutPassword).error =
                    getString(R.string.error_invalid_password)
            }
        }

        // ACTION_VIEW hands the URL to whatever app handles it, so this page leaves the activity.
        findViewById<LinearLayout>(R.id.frameForgotPassword).onClick {
            if (isNetworkConnected(this@LoginActivity)) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(BuildConfig.WEB_FORGOT_PASSWORD_URL)
                    )
                )
            } else {
                showMsgNoInternetConnection()
            }
        }

        findViewById<LinearLayout>(R.id.frame_register).onClick {
            if (isNetworkConnected(this@LoginActivity)) {
                // Unlike the forgot-password link, registration stays inside the app in a dialog
                // fragment.
                openWebFragment(BuildConfig.WEB_REGISTER_URL, WEB_DIALOG_TAG)
            } else {
                showMsgNoInternetConnection()
            }
        }

        // Touching the background hides the keyboard and clears focus from both fields. That fires
        // their blur validation. Returning true consumes the touch.
        findViewById<LinearLayoutCompat>(R.id.view_login).setOnTouchListener { v, event ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
            findViewById<TextInputEditText>(R.id.editTextPassword).clearFocus()
            findViewById<TextInputEditText>(R.id.editTextLogin).clearFocus()
            true
        }

        // The Go key uses the same path as tapping the button, so validation and the network check
        // still apply.
        findViewById<TextInputEditText>(R.id.editTextPassword).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                findViewById<AppCompatButton>(R.id.btn_login).performClick()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                return@setOnEditorActionListener true
            }
            false
        }

        // Tapping the logo five times shows the app version
        findViewById<ImageView>(R.id.logo_image).onClick {
            clickCounter += 1

            // Example: with versionName 2.3, the fifth tap shows "V2.3" and the count starts again
            // from 0.
            if (clickCounter == 5) {
                val infoApp = packageManager.getPackageInfo(packageName, 0)
                val version = infoApp.versionName

                snackSuccess(findViewById<LinearLayoutCompat>(R.id.view_login), "V" + version)

                clickCounter = 0
            }
        }
        findViewById<TextView>(R.id.text_env).text = ""
    }

    private fun openWebFragment(url: String, tag: String) {
        // The tag lookup keeps a second dialog from stacking when the link is tapped again while
        // one is already open.
        if (supportFragmentManager.findFragmentByTag(tag) == null) {
            val webFragment = WebFragment()
            val args = Bundle()
            args.putString(WEB_DIALOG_KEY, url)
            webFragment.arguments = args
            webFragment.show(
                supportFragmentManager.beginTransaction(),
                tag
            )
        }
    }

    /**
     * The check runs on every resume, not only on first creation.
     */
    override fun onResume() {
        super.onResume()

        val intent = getIntent()

        if(intent!=null){
            val bundle = intent.getExtras()

            // Only the presence of the SCREEN_ERROR extra matters; its value is ignored. The error
            // dialog closes itself after 10 seconds.
            if(bundle!=null && bundle.get(SCREEN_ERROR)!=null){
                showDialogError(
                    supportFragmentManager,
                    getString(R.string.message_error_connection_refused),
                    hasTimeout = true,
                    timerInSeconds = 10L
                )
            }
        }
    }
    /**
     * Deletes every stored user before the request is sent, so a failed login leaves no stored
     * user behind.
     */
    private fun authenticate(user: User) {
        mRealm = Realm.getDefaultInstance()
        deleteAllUsers(mRealm)

        showLoading(supportFragmentManager)

        loginInterface.authenticate(user.login, user.password).enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>?, response: Response<User>?) {
                // Only status 200 counts as success. Any other code, including other 2xx codes,
                // shows the invalid email or password dialog.
                if (response?.code() == 200) {
                    val usr = response.body()
                    mRealm.executeTransaction { it ->
                        var mUser = it.createObject(User::class.java, 1)
                        mUser.token = usr!!.token
                        mUser.login = user.login
                        mUser.password = user.password
                    }

                    // The push token is sent only if Firebase already has one at this moment.
                    FirebaseInstanceId.getInstance().getToken()?.let { savePushToken(it) }

                    // On this branch the loading indicator is not hidden before HomeActivity
                    // starts.
                    mRealm.close()

                    startActivity<HomeActivity>()
                } else {
                    mRealm.close()
                    hideLoading(supportFragmentManager)

                    this@LoginActivity.showDialogError(
                        supportFragmentManager,
                        getString(R.string.error_invalid_password_email)
                    )
                }

                // Runs after both branches, so the button is enabled again whatever the status
                // code.
                findViewById<AppCompatButton>(R.id.btn_login)?.isEnabled = true
            }

            // Transport failures, such as no response, show a generic error that closes after 10
            // seconds, unlike the credential error shown for non-200 responses.
            override fun onFailure(call: Call<User>?, t: Throwable?) {
                mRealm.close()
                hideLoading(supportFragmentManager)
                closeDialog(supportFragmentManager)

                this@LoginActivity.showDialogError(supportFragmentManager, getString(R.string.message_error)
                , hasTimeout = true, timerInSeconds = 10L)


                findViewById<AppCompatButton>(R.id.btn_login)?.isEnabled = true
            }
        })
    }

    private fun isValidEmail(target: CharSequence?): Boolean {
        // A null value is invalid; otherwise the Android email pattern must match the whole text.
        return if (target == null) false else Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

    private fun isValidPassword(target: CharSequence?): Boolean {
        // Example: "abcdefg" (7 chars) fails and "abcdefgh" (8 chars) passes; null fails.
        return target != null && target.isNotEmpty() && target.length >= 8
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back sends the whole task to the background instead of finishing this activity.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true)
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so onMessageEvent receives events only while the
        // screen is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches this activity as a location listener when it is destroyed.
        locationManager.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location?) {
        Log.d("TAXI.LOG", "onLocationChanged")
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        Log.d("TAXI.LOG", "onStatusChanged")
    }

    override fun onProviderEnabled(provider: String?) {
        Log.d("TAXI.LOG", "onProviderEnabled")
    }

    override fun onProviderDisabled(provider: String?) {
        Log.d("TAXI.LOG", "onProviderDisabled")
        // Losing a location provider sends the user to the GPS-unavailable screen.
        startActivityGpsUnavailable()
    }

    private fun showMsgNoInternetConnection(){
        // Closes any loading indicator or open dialog first, so the offline message is not stacked
        // on top of them. Passing false is the only place this dialog is shown without the
        // 10-second timeout argument.
        hideLoading(supportFragmentManager)
        closeDialog(supportFragmentManager)
        showDialogError(supportFragmentManager, getString(R.string.no_internet_connection), false)
    }

    // Called on the main thread when a MessageEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {
        // Other event types are ignored.
        if(messageEvent.type==CLOSE_DIALOG){
            closeDialog(supportFragmentManager)
        }else if(messageEvent.type==CLOSE_ALERT){
            closeAlert(supportFragmentManager)
        }
    }

    internal fun savePushToken(pushToken:String){
        mRealm = Realm.getDefaultInstance()
        val user = mRealm.where(User::class.java).findFirst()
        var userPushToken:String = ""
        // Reads the first stored user. An absent user or an empty stored token both leave
        // userPushToken empty.
        if(user!=null && user.pushToken.length>0){
            userPushToken = user.pushToken
        }
        // Calls the server only if nothing is stored or the token has changed. Example: stored
        // "abc" and new "abc" skips the call; stored "abc" and new "xyz" sends it.
        if(userPushToken.length==0 || userPushToken!=pushToken){
            val service = NetworkService(this).createService(AboutMeInterface::class.java)
            val call = service?.savePushToken(pushToken)
            // Both overrides call super first, so TaxiRioCallback's own handling runs before the
            // local logic.
            call?.enqueue(object : TaxiRioCallback<Any>() {
                override fun onFailure(call: Call<Any>?, t: Throwable?) {
                    super.onFailure(call, t)
                    Log.e("TAXI.LOG", "${t?.message}")

                }

                override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
                    super.onResponse(call, response)

                    // Runs whatever the status code is. It stores the token Firebase reports now,
                    // which may differ from pushToken, and copyToRealmOrUpdate writes it by
                    // primary key.
                    mRealm.executeTransaction {
                        user?.pushToken = FirebaseInstanceId.getInstance().getToken().toString()
                        user?.let { usr -> it.copyToRealmOrUpdate(usr) }
                    }

                    // Logs only whether a Firebase token exists, never its value.
                    Log.d("TAXI.LOG","Firebase token "+(if (FirebaseInstanceId.getInstance().getToken() != null) "present" else "null"))
                    Log.d("TAXI.LOG","SAVE PUSH TOKEN "+response?.code())
                }
            })
        }
    }
}
