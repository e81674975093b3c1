/*
 * Drives LoginActivity under Robolectric and checks each way the login screen can end. It covers a
 * good login that opens HomeActivity, stores the user in Realm and sends the push token, as well
 * as field validation, a refused pair, an unreachable server and a missing network. It also covers
 * the forgot-password and register links, the hidden version tap and the SCREEN_ERROR extra. Most
 * tests open the screen through open, type and click through login, then read the result from the
 * shadow's started-activity queue, from the TaxiRioDialog found by dialogText, or from the "state"
 * reply of StandIns.control. StandIns is started before and stopped after every test.
 */
package br.gov.sp.prodam.taxi.passenger

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.AppCompatButton
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import br.gov.sp.prodam.taxi.passenger.activity.HomeActivity
import br.gov.sp.prodam.taxi.passenger.activity.LoginActivity
import br.gov.sp.prodam.taxi.passenger.fragment.TaxiRioDialog
import br.gov.sp.prodam.taxi.passenger.fragment.WebFragment
import br.gov.sp.prodam.taxi.passenger.model.User
import com.google.firebase.iid.FirebaseInstanceId
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {

    @Before
    fun startServers() = StandIns.start()

    @After
    fun stopServers() = StandIns.stop()

    /**
     * setup() takes the activity through create, start and resume, so its views and listeners
     * exist before a test touches them; a null intent makes Robolectric build a default launch
     * intent.
     */
    private fun open(intent: Intent? = null) = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    /**
     * Returns the same activity it clicked on, so the caller can poll that instance for the reply
     * that arrives later through waitFor.
     */
    private fun login(email: String, password: String, activity: LoginActivity = open()): LoginActivity {
        activity.findViewById<EditText>(R.id.editTextLogin).setText(email)
        activity.findViewById<EditText>(R.id.editTextPassword).setText(password)
        activity.findViewById<AppCompatButton>(R.id.btn_login).performClick()
        return activity
    }

    private fun dialogText(activity: LoginActivity): String? {
        // Idling the main looper commits any pending fragment transaction first; without it a
        // dialog that was already requested could still be missing from findFragmentByTag.
        ShadowLooper.idleMainLooper()
        // Returns null while no dialog with this tag is shown, which is the condition the waitFor
        // calls poll on.
        return (activity.supportFragmentManager.findFragmentByTag("TaxiRioDialogKey") as TaxiRioDialog?)?.msg
    }

    /**
     * Spaces are removed so the match works whether the state JSON has a space after its colons or
     * not.
     */
    private fun loggedIn() = StandIns.control("state").replace(" ", "").contains("\"loggedIn\":true")

    @Test
    fun aGoodPairLogsInStoresTheUserRegistersThePushTokenAndOpensHome() {
        val activity = login("maria.silva@example.com", "senha1234")

        // HomeActivity starts only after the server answers, so the test polls with peek, which
        // leaves the intent in the queue for the next line to take.
        StandIns.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val token = FirebaseInstanceId.getInstance().token!!
        // The token read from FirebaseInstanceId must show up in the server state, which proves
        // the app sent it after logging in.
        StandIns.waitFor { StandIns.control("state").contains(token) }
        // copyFromRealm detaches the User, so its fields can still be read after use closes the
        // Realm instance.
        val user = Realm.getDefaultInstance().use { it.copyFromRealm(it.where(User::class.java).findFirst()!!) }
        assertEquals("maria.silva@example.com", user.login)
        assertTrue(user.token.isNotEmpty())
    }

    @Test
    fun aMalformedEmailAndAShortPasswordShowTheirFieldErrorsAndSendNothing() {
        val activity = open()
        val email = activity.findViewById<EditText>(R.id.editTextLogin)
        val password = activity.findViewById<EditText>(R.id.editTextPassword)
        email.setText("maria.silva@")
        password.setText("senha12")
        // Calling each focus listener with hasFocus false imitates the user leaving the field, so
        // any check bound to losing focus runs as it would on a device.
        email.onFocusChangeListener.onFocusChange(email, false)
        password.onFocusChangeListener.onFocusChange(password, false)

        activity.findViewById<AppCompatButton>(R.id.btn_login).performClick()
        // The pause gives any request the click might have started time to reach the server before
        // loggedIn is read; idling then runs the UI work that was posted.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()

        assertEquals(activity.getString(R.string.error_invalid_email), activity.findViewById<TextInputLayout>(R.id.inputLayoutLogin).error)
        assertEquals(activity.getString(R.string.error_invalid_password), activity.findViewById<TextInputLayout>(R.id.inputLayoutPassword).error)
        // Both "maria.silva@" and the seven-character "senha12" must be refused before any
        // request, so the server state must still show no login and no screen opens.
        assertFalse(loggedIn())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aWrongPairShowsTheInvalidEmailOrPasswordDialog() {
        val activity = login("maria.silva@example.com", "outrasenha")

        StandIns.waitFor { dialogText(activity) != null }
        // The same e-mail with "outrasenha" must yield error_invalid_password_email, and nothing
        // must be started.
        assertEquals(activity.getString(R.string.error_invalid_password_email), dialogText(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun anUnreachableServerShowsTheErrorDialog() {
        // With StandIns stopped the request cannot connect, and the dialog must carry the generic
        // message_error text.
        StandIns.stop()
        val activity = login("maria.silva@example.com", "senha1234")

        StandIns.waitFor { dialogText(activity) != null }
        assertEquals(activity.getString(R.string.message_error), dialogText(activity))
    }

    @Test
    fun withoutNetworkTheNoInternetDialogShowsAndNothingIsSent() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the shadow ConnectivityManager report no connection; the
        // dialog is expected right after the looper idles, with no polling.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = login("maria.silva@example.com", "senha1234")

        assertEquals(activity.getString(R.string.no_internet_connection), dialogText(activity))
        assertFalse(loggedIn())
    }

    @Test
    fun forgotPasswordOpensTheBrowserOnThePortalPage() {
        val activity = open()
        activity.findViewById<View>(R.id.frameForgotPassword).performClick()

        // The intent is read straight after the click, so the browser must be started
        // synchronously by the click handler.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(BuildConfig.WEB_FORGOT_PASSWORD_URL, intent.dataString)
    }

    @Test
    fun registerOpensThePortalPageInTheWebDialogAndItsButtonClosesIt() {
        val activity = open()
        activity.findViewById<View>(R.id.frame_register).performClick()
        // The WebFragment dialog is added in a transaction, so the looper must idle before the tag
        // lookup can find it.
        ShadowLooper.idleMainLooper()

        val web = activity.supportFragmentManager.findFragmentByTag("WebDialogTag") as WebFragment
        assertEquals(BuildConfig.WEB_REGISTER_URL, shadowOf(web.view!!.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        web.view!!.findViewById<View>(R.id.btn_close_dialog_web).performClick()
        ShadowLooper.idleMainLooper()
        // After the close button is clicked and the looper idles, no fragment may remain under
        // WebDialogTag.
        assertNull(activity.supportFragmentManager.findFragmentByTag("WebDialogTag"))
    }

    @Test
    fun fiveTapsOnTheLogoShowTheVersion() {
        val activity = open()
        val logo = activity.findViewById<View>(R.id.logo_image)
        // Four clicks must show nothing; only the fifth shows "V1.0.8".
        repeat(4) { logo.performClick() }
        assertNull(snackbarText(activity))
        logo.performClick()

        assertEquals("V1.0.8", snackbarText(activity))
    }

    /**
     * Walks the whole decor view tree recursively, collecting TextViews that carry the design
     * library's snackbar_text id, and returns the first one's text or null when no snackbar is
     * shown.
     */
    private fun snackbarText(activity: LoginActivity): String? {
        ShadowLooper.idleMainLooper()
        val found = mutableListOf<TextView>()
        fun walk(view: View) {
            if (view is TextView && view.id == android.support.design.R.id.snackbar_text) found += view
            if (view is android.view.ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        return found.firstOrNull()?.text?.toString()
    }

    @Test
    fun theScreenErrorExtraShowsTheConnectionRefusedDialog() {
        // With SCREEN_ERROR set to true, message_error_connection_refused must show on launch
        // without any click; SessionTest expects this same extra after a forced logout.
        val activity = open(Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java).putExtra("SCREEN_ERROR", true))

        assertEquals(activity.getString(R.string.message_error_connection_refused), dialogText(activity))
    }
}
