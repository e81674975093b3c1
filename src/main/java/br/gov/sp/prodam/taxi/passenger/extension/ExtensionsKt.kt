/*
 * Collects app-wide helpers for activities and fragments: showing and dismissing the app's dialog
 * fragments and snackbars, dp/pixel conversion, permission requests, Realm clean-up, device-id and
 * phone-number formatting, and re-authentication. Dialogs are found again through a
 * FragmentManager by fixed tag or by fragment type, so a show helper and its close or visibility
 * check must be given the same manager. Several helpers post on the default EventBus (map markers,
 * unauthorized status) instead of returning a result, leaving the reaction to subscribers.
 * doLoginAgain reads stored credentials from Realm, calls the login endpoint through the
 * module-level Retrofit client and writes the refreshed user back.
 */
package br.gov.sp.prodam.taxi.passenger.extension

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Build
import android.support.design.widget.Snackbar
import android.support.v4.app.DialogFragment
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import br.gov.sp.prodam.taxi.passenger.BuildConfig
import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.activity.GpsNotPermissionActivity
import br.gov.sp.prodam.taxi.passenger.activity.GpsUnavailableActivity
import br.gov.sp.prodam.taxi.passenger.activity.LoginActivity
import br.gov.sp.prodam.taxi.passenger.constants.ERROR
import br.gov.sp.prodam.taxi.passenger.constants.PERMISSIONS_REQUEST_CODE
import br.gov.sp.prodam.taxi.passenger.constants.RECEIVE_MESSAGE_DIALOG_FRAGMENT_KEY
import br.gov.sp.prodam.taxi.passenger.constants.SEND_MESSAGE_DIALOG_FRAGMENT_KEY
import br.gov.sp.prodam.taxi.passenger.constants.SUCCESS
import br.gov.sp.prodam.taxi.passenger.constants.TAXI_RIO_DIALOG
import br.gov.sp.prodam.taxi.passenger.constants.TAXI_RIO_DIALOG_ALERT
import br.gov.sp.prodam.taxi.passenger.constants.TAXI_RIO_LOADING
import br.gov.sp.prodam.taxi.passenger.constants.UNAUTHORIZED
import br.gov.sp.prodam.taxi.passenger.constants.WARNING
import br.gov.sp.prodam.taxi.passenger.event.MapsEvent
import br.gov.sp.prodam.taxi.passenger.event.StatusEvent
import br.gov.sp.prodam.taxi.passenger.fragment.LoadingDialog
import br.gov.sp.prodam.taxi.passenger.fragment.TaxiRioAlert
import br.gov.sp.prodam.taxi.passenger.fragment.TaxiRioDialog
import br.gov.sp.prodam.taxi.passenger.model.Geolocation
import br.gov.sp.prodam.taxi.passenger.model.Race
import br.gov.sp.prodam.taxi.passenger.model.RaceDiscount
import br.gov.sp.prodam.taxi.passenger.model.User
import br.gov.sp.prodam.taxi.passenger.model.removeFromRealm
import br.gov.sp.prodam.taxi.passenger.rest.LoginInterface

import com.google.android.gms.maps.model.LatLng
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation

import io.realm.Realm

import java.net.InetAddress

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.internals.AnkoInternals

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

/**
 * Built once when the file's class is first loaded; the base URL comes from BuildConfig and
 * responses are parsed with Jackson.
 */
private val builder = Retrofit.Builder()
        .baseUrl(BuildConfig.SERVER_URL)
        .addConverterFactory(JacksonConverterFactory.create())
private val retrofit = builder.build()
/**
 * Shared by every doLoginAgain call, so repeated re-logins reuse one Retrofit service instead of
 * building a client each time.
 */
private val loginInterface = retrofit.create(LoginInterface::class.java)

fun Context.showDialogSuccess(
        fragmentManager: FragmentManager?,
        msg: String,
        hasTimeout: Boolean =false,
        hasProgressBar: Boolean = false,
        timerInSeconds: Long =0
) {
    // Defaults give a dialog with no timeout, no progress bar and a zero timer; the real work and
    // the null-manager check happen in showDialog.
    showDialog(fragmentManager, msg, SUCCESS, hasTimeout, timerInSeconds, hasProgressBar)
}

fun Context.showDialogWarning(
        fragmentManager: FragmentManager?,
        msg: String,
        hasTimeout: Boolean =false,
        hasProgressBar: Boolean = false,
        timerInSeconds: Long = 0L
) {
    showDialog(fragmentManager, msg, WARNING, hasTimeout, timerInSeconds, hasProgressBar)
}

fun Context.showDialogError(
        fragmentManager: FragmentManager?,
        msg: String,
        hasTimeout: Boolean =false,
        hasProgressBar: Boolean = false,
        timerInSeconds: Long = 0L
) {
    // Unlike the success and warning variants, the error variant also exists as a plain top-level
    // function further down, so it can be called where no Context or Fragment receiver is at hand.
    showDialog(fragmentManager, msg, ERROR, hasTimeout, timerInSeconds, hasProgressBar)
}

fun Fragment.showDialogSuccess(
        fragmentManager: FragmentManager?,
        msg: String,
        hasTimeout: Boolean =false,
        hasProgressBar: Boolean = false,
        timerInSeconds: Long = 0L
) {
    // The Fragment receiver is not used; the dialog goes to whichever manager is passed in, which
    // may be the host activity's or a child manager.
    showDialog(fragmentManager, msg, SUCCESS, hasTimeout, timerInSeconds, hasProgressBar)
}

fun Fragment.showDialogWarning(
        fragmentTransaction: FragmentManager?,
        msg: String,
        hasTimeout: Boolean =false,
        hasProgressBar: Boolean = false,
        timerInSeconds: Long = 0L
) {
    showDialog(fragmentTransaction, msg, WARNING, hasTimeout, timerInSeconds, hasProgressBar)
}

fun showDialogError(
        fragmentTransaction: FragmentManager?,
        msg: String ,
        hasTimeout: Boolean =false,
        hasProgressBar: Boolean = false,
        timerInSeconds: Long = 0L
) {
    showDialog(fragmentTransaction, msg, ERROR, hasTimeout, timerInSeconds, hasProgressBar)
}

fun snackSuccess(view: View, message: CharSequence, duration: Int = Snackbar.LENGTH_LONG) {
    // Only the snackbar's background is recoloured, here a dark grey of rgb(33, 33, 33); text and
    // action colours keep the theme defaults.
    snack(view, message, duration, Color.rgb(33,33,33))
}

fun snackError(view: View, message: CharSequence, duration: Int = Snackbar.LENGTH_LONG) {
    snack(view, message, duration, Color.RED)
}

fun snackAlert(view: View, message: CharSequence, duration: Int = Snackbar.LENGTH_LONG) {
    snack(view, message, duration, Color.YELLOW)
}

fun showLoading(fragmentManager: FragmentManager?) {
    // The dialog is created before the null check, so a null manager simply discards it and shows
    // nothing.
    val dialog = LoadingDialog()

    fragmentManager?.let {
        // Shown under TAXI_RIO_LOADING so hideLoading can find it again by that tag.
        dialog.show(it, TAXI_RIO_LOADING)
    }
}

fun hideLoading(fragmentManager: FragmentManager?) {
    fragmentManager?.let {
        // Only the first fragment with the tag is found, so calling showLoading twice leaves one
        // loading dialog behind after a single hideLoading.
        val fragment = it.findFragmentByTag(TAXI_RIO_LOADING)

        fragment?.let {dialog ->
            (dialog as LoadingDialog).dismissAllowingStateLoss()
        }
    }
}

fun Context.convertPixelsToDp(px: Float,
                            context: Context): Float {
    // The receiver is not used; density is read from the context argument.
    return convertPixelsDp(px, context)
}

fun Fragment.convertPixelsToDp(px: Float,
                               context: Context): Float {
    return convertPixelsDp(px, context)
}

fun Context.convertDpToPixel(dp: Float, context: Context): Float {
    return convertDpPixel(dp, context)
}

fun Fragment.convertDpToPixel(dp: Float, context: Context): Float {
    return convertDpPixel(dp, context)
}

/**
 * Fills a TaxiRioDialog's fields before show so the fragment can read them when it builds its
 * view; type is one of the SUCCESS, WARNING or ERROR characters.
 */
fun showDialog(fragmentManager: FragmentManager?, msg: String, type: Char, hasTimeout: Boolean,timerInSeconds: Long, hasProgressBar: Boolean) {
    val dialog = TaxiRioDialog()
    dialog.msg = msg
    dialog.type = type
    dialog.hasTimeout = hasTimeout
    dialog.timerInSeconds = timerInSeconds
    dialog.hasProgressBar = hasProgressBar

    fragmentManager?.let {
        try {
            // Every dialog is registered under the same TAXI_RIO_DIALOG tag, which is what
            // hasDialogVisible and getDialogTimeVisible look up.
            dialog.show(it, TAXI_RIO_DIALOG)
        } catch (e: Exception) {
            // Any exception from show, such as the one thrown when the manager has already saved
            // its state, is logged and swallowed, so the caller gets no signal that nothing
            // appeared.
            Log.e("TAXI.LOG", "" + e)
        }
    }
}

fun closeDialog(fragmentManager: FragmentManager?) {
    fragmentManager?.let {
        val fragments = it.fragments
        if (fragments != null) {
            for (fragment in fragments) {
                // Matches by type rather than tag, so every TaxiRioDialog held by this manager is
                // dismissed, whatever tag it was shown with.
                if (fragment is TaxiRioDialog) {
                    fragment.dismiss()
                }
            }
        }
    }
}

fun closeAlert(fragmentManager: FragmentManager?) {
    fragmentManager?.let {
        val fragments = it.fragments
        if (fragments != null) {
            for (fragment in fragments) {
                if (fragment is TaxiRioAlert) {
                    fragment.dismiss()
                }
            }
        }
    }
}

fun closeSendMessageDialogFragment(fragmentManager: FragmentManager?){

    val fragment = fragmentManager?.findFragmentByTag(SEND_MESSAGE_DIALOG_FRAGMENT_KEY)
    // The type check also covers a missing fragment or a null manager, since findFragmentByTag's
    // null result fails the is-test.
    if(fragment is DialogFragment){
        fragment.dismiss()
    }
}

fun closeReceiveMessageDialogFragment(fragmentManager: FragmentManager?){

    val fragment = fragmentManager?.findFragmentByTag(RECEIVE_MESSAGE_DIALOG_FRAGMENT_KEY)
    if(fragment is DialogFragment){
        fragment.dismiss()
    }
}

fun hasDialogVisible(fragmentManager: FragmentManager?): Boolean {
    fragmentManager?.let {
        val fragment = it.findFragmentByTag(TAXI_RIO_DIALOG)

        fragment?.let {
            // If the fragment exists but its dialog object is null, the elvis default reports it
            // as visible.
            return (fragment as TaxiRioDialog).dialog?.isShowing ?: true
        }
    }

    return false
}

fun hasTaxiRioAlertVisible(fragmentManager: FragmentManager?): Boolean {
    fragmentManager?.let {
        val fragment = it.findFragmentByTag(TAXI_RIO_DIALOG_ALERT)

        fragment?.let {
            return (fragment as TaxiRioAlert).dialog?.isShowing ?: true
        }
    }

    return false
}

fun AppCompatActivity.createActionBarTransparent() {
    // The translucent status flag lets the layout draw behind the status bar; keep-screen-on stops
    // the display sleeping while this activity is in front.
    window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // With no support action bar every call below is skipped and only the window flags take
    // effect.
    supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
    supportActionBar?.setDisplayShowCustomEnabled(true)
    supportActionBar?.setCustomView(R.layout.action_bar)
    supportActionBar?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
}

private fun convertPixelsDp(px: Float, context: Context): Float {
    val resources = context.resources
    val metrics = resources.displayMetrics
    // Density factor is densityDpi over the 160 dpi baseline; at 480 dpi the factor is 3, so 30 px
    // becomes 10 dp.
    return px / (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}

private fun convertDpPixel(dp: Float, context: Context): Float {
    val resources = context.resources
    val metrics = resources.displayMetrics
    // Inverse of convertPixelsDp: at 480 dpi, 10 dp times 480 / 160 gives 30 px.
    return dp * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())
}

private fun snack(view: View, message: CharSequence, duration: Int, color: Int) {
    val snackbar = Snackbar.make(view, message, duration)
    snackbar.view.setBackgroundColor(color)
    snackbar.show()
}

fun postMarkerEvent(type: Int, geolocation: Geolocation){
    val latLng = LatLng(geolocation.position.lat.toDouble(), geolocation.position.lng.toDouble())
    EventBus.getDefault().post(MapsEvent(type, latLng))
}

fun deleteAllUsers(realm: Realm){
    realm.apply {
        executeTransaction {
            // deleteAll clears every object of every model class in this Realm, not only User
            // records.
            it.deleteAll()
        }
    }
}

fun AppCompatActivity.loadLogin(realm: Realm){

    deleteAllUsers(realm)

    // The current activity is not finished, so it stays on the back stack under LoginActivity.
    AnkoInternals.internalStartActivity(this, LoginActivity::class.java, arrayOf())
}

fun AppCompatActivity.startActivityGpsNotPermission() {
    Log.d("TAXI.LOG", "GPS não possui permissão")
    // The connection is closed before finishing so nothing stays open while the user is sent to
    // the permission screen.
    closeConnection()
    finish()
    AnkoInternals.internalStartActivity(this, GpsNotPermissionActivity::class.java, arrayOf())
}

fun AppCompatActivity.startActivityGpsUnavailable(){
    Log.d("TAXI.LOG","GPS inativo")
    closeConnection()
    finish()
    AnkoInternals.internalStartActivity(this, GpsUnavailableActivity::class.java, arrayOf())
}

fun requestAllPermissions(activity: Activity) {
    // All three request helpers share PERMISSIONS_REQUEST_CODE, so the result callback must
    // inspect the returned permission array to tell which request answered.
    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE), PERMISSIONS_REQUEST_CODE)
}

fun requestPermissionsFineLocation(activity: Activity) {
    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSIONS_REQUEST_CODE)
}

fun requestPermissionCallPhone(activity: Activity) {
    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CALL_PHONE), PERMISSIONS_REQUEST_CODE)
}

fun removeRace(mRealm: Realm, statusId: Int){
    // Copied out of Realm so the object can still be read and changed after its managed row is
    // removed inside the transaction.
    val raceAux = mRealm.where(Race::class.java).equalTo("id", 1).findFirst()?.let { mRealm.copyFromRealm(it) }

    mRealm.executeTransaction {
        // Removes the stored race, then writes the same race back with the new status, an empty
        // raceId and a fresh RaceDiscount; if no race has id 1 the transaction changes nothing.
        raceAux?.removeFromRealm(it)
        raceAux?.statusId = statusId
        raceAux?.raceId = ""
        raceAux?.raceDiscount = RaceDiscount()
        raceAux?.let { race -> it.copyToRealmOrUpdate(race) }
    }
}

fun isNetworkConnected(context: Context): Boolean{
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val netInfo = cm.activeNetworkInfo

    // activeNetworkInfo is null when there is no default network; a connected link still does not
    // prove the internet can be reached.
    return netInfo != null && netInfo.isConnected
}

fun isInternetAvailable(): Boolean{
    return try{
        // A blocking DNS lookup; on Android it must run off the main thread, and any exception
        // from the lookup makes the function return false.
        val host = InetAddress.getByName("google.com")
        host?.let {
            return !it.equals("")
        }
        false
    } catch (e: Exception){
        false
    }
}

fun loadDriverPicture(view: ImageView, context: Context, url: String, transformation: Transformation, drawable: Int){
    // A blank URL leaves the ImageView untouched, so neither the placeholder nor the
    // transformation is applied.
    if(url.isNotBlank() && url.isNotEmpty()) {
        Picasso
                .with(context)
                .load(url)
                .placeholder(drawable)
                .transform(transformation)
                .into(view)
    }
}

fun getDialogTimeVisible(fragmentManager: FragmentManager?): Long{
    fragmentManager?.let {
        val fragment = it.findFragmentByTag(TAXI_RIO_DIALOG)

        fragment?.let {
            // Returns the timer the visible dialog was created with, not the time left; 0 when no
            // dialog is tagged TAXI_RIO_DIALOG.
            return (fragment as TaxiRioDialog).timerInSeconds
        }
    }

    return 0L
}

fun formatPhoneNumber(phone: String): String {
    val number: String

    // Strips every non-digit first: "(21) 98765-4321" becomes "21987654321", 11 digits, and leaves
    // as "+5521987654321".
    var phoneAux = phone.replace("[\\D]+".toRegex(), "")

    // A 9-digit number gets the fixed "+5511" prefix; any other length than 9 or 11 yields an
    // empty string.
    if(phoneAux.count() == 9){
        number = "+5511$phoneAux"
    }
    else if(phoneAux.count() == 11){
        number = "+55$phoneAux"
    }
    else{
        number = ""
    }

    return number
}

fun getDeviceLanguage(activity: Activity): String {
    // Fallback returned when reading the locale throws.
    var deviceLanguage = "pt_BR"

    try {
        deviceLanguage =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Log.d("TAXI.LOG", "DeviceLanguage - Build.VERSION.SDK_INT >= N")
                // From API 24 the configuration holds a locale list and its first entry is the
                // preferred one; Locale.toString gives forms such as "en_US".
                activity.resources.configuration.locales.get(0).toString()
            } else {
                Log.d("TAXI.LOG", "DeviceLanguage - Build.VERSION.SDK_INT < N")
                activity.resources.configuration.locale.toString()
            }
    } catch (e: Exception) {
        Log.e("TAXI.LOG", "Ocorreu um erro ao tentar obter o idioma do dispositivo: ${e.message}", e)
    }

    return deviceLanguage
}

fun doLoginAgain(fragmentManager: FragmentManager? = null, restartWebSocket: Boolean = false) {
    // The user is copied out of Realm because use closes the instance, and a managed object cannot
    // be read after its Realm closes.
    val user : User? =  Realm.getDefaultInstance().use { realm ->
            val userDB = realm.where(User::class.java).findFirst()
            userDB?.let {
                return@use realm.copyFromRealm(it)
            }

            return@use null
        }

    user?.let {
        // Re-authenticates with the stored login and password; enqueue runs the request
        // asynchronously and Retrofit delivers the callback on Android's main thread.
        val call = loginInterface.authenticate(user.login, user.password)

        call.enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>?, response: Response<User>?) {
                when(response?.code()) {
                    200 -> {
                        val newUser = response.body()

                        // The response body does not bring the credentials back, so they are
                        // copied in before saving, keeping them available to the next re-login.
                        newUser?.login = user.login
                        newUser?.password = user.password

                        Realm.getDefaultInstance().use { realm ->
                            realm.executeTransaction {
                                // A new Realm instance is opened for this write because the first
                                // one was closed inside the earlier use block.
                                it.copyToRealmOrUpdate(newUser)
                            }
                        }

                        if (restartWebSocket) {
                            restartConnection()
                        }
                    }
                    // Only 400 triggers the unauthorized event; other codes neither store a user
                    // nor log out, but still hide the loading dialog below.
                    400 -> {
                        funcUnauthorized()
                    }
                }

                if (fragmentManager != null) {
                    hideLoading(fragmentManager)
                }
            }

            override fun onFailure(call: Call<User>?, t: Throwable?) {
                if (fragmentManager != null) {
                    hideLoading(fragmentManager)
                }
            }
        })
    } ?: run {
        // No stored user means no credentials to retry with, so the session is treated as
        // unauthorized.
        funcUnauthorized()
    }
}

fun funcUnauthorized(){
    Log.e("TAXIRIO", "401")
    // Subscribers to StatusEvent with the UNAUTHORIZED id decide how to react, for instance by
    // sending the user back to login.
    val event = StatusEvent()
    event.id = UNAUTHORIZED
    EventBus.getDefault().post(event)
}

fun removeSpecialChars(text: String): String {
    // Keeps only ASCII letters and digits, so accented letters are dropped as well: "Moto-Ü 5"
    // becomes "Moto5".
    return text.replace("[^a-zA-Z0-9]".toRegex(), "")
}

fun randomAlphaNumeric(count: Int): String {
    var count = count
    val ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    val builder = StringBuilder()
    // The post-decrement runs the loop exactly count times for a positive count; a count of 0
    // returns an empty string.
    while (count-- != 0) {
        // Math.random gives [0, 1), so the index falls in 0..35 and every character of the
        // alphabet can be picked.
        val character = (Math.random() * ALPHA_NUMERIC_STRING.length).toInt()
        builder.append(ALPHA_NUMERIC_STRING[character])
    }
    return builder.toString()
}

// Builds a 20-character id from manufacturer, model and OS version, padded with random characters
fun getIdDevice(): String{
    // The first three letters or digits of the manufacturer, or fewer if the name is shorter.
    val manufacturerPart = removeSpecialChars(Build.MANUFACTURER).let {
        var result = it

        if (result.length > 3)
            result = result.substring(0, 3)

        result
    }

    val modelPart = removeSpecialChars(Build.MODEL).let {
        var result = it

        if (result.length > 8)
            result = result.substring(0, 8)

        result
    }

    // Example: "Samsung" gives "Sam", model "SM-G960F" gives "SMG960F", release "9" and version
    // name "1.2" add "912"; the uppercased result "SAMSMG960F912" has 13 characters.
    var androidId = removeSpecialChars(manufacturerPart + modelPart + Build.VERSION.RELEASE + BuildConfig.VERSION_NAME).toUpperCase()

    // Tops the id up to 20 characters; in the example above, 7 random characters are appended, so
    // the id changes on every call.
    androidId += randomAlphaNumeric(20 - androidId.length)

    Log.e("TAXI.LOG", androidId)

    return androidId
}
