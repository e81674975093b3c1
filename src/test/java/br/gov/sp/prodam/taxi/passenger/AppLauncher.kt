package br.gov.sp.prodam.taxi.passenger

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import br.gov.sp.prodam.taxi.passenger.activity.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command's launcher (not part of the test suite): starts the app from the launcher
 * activity that the manifest declares, follows each screen it opens, and prints the screen reached.
 * As a person would, it allows the permissions the app asks for and, on the login screen, types
 * the e-mail and password given as -Dlaunch.login and -Dlaunch.password and taps the button.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        StandIns.joinMqttService()
        var intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var screen: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            println("Opening ${type.simpleName}")
            screen = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(screen).lastRequestedPermission?.let { asked ->
                println("Allowing ${asked.requestedPermissions.joinToString()}")
                shadowOf(context).grantPermissions(*asked.requestedPermissions)
            }
            if (screen is LoginActivity && System.getProperty("launch.login") != null) {
                println("Logging in as ${System.getProperty("launch.login")}")
                screen.findViewById<EditText>(R.id.editTextLogin).setText(System.getProperty("launch.login"))
                screen.findViewById<EditText>(R.id.editTextPassword).setText(System.getProperty("launch.password"))
                screen.findViewById<View>(R.id.btn_login).performClick()
            }
            intent = null
            val end = System.currentTimeMillis() + 10_000
            while (intent == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                intent = generateSequence { shadowOf(screen).nextStartedActivity }
                        .firstOrNull { it.component?.packageName == context.packageName }
                if (intent == null) Thread.sleep(50)
            }
        }
        println("Screen reached: ${screen!!.javaClass.simpleName}")
        texts(screen.window.decorView).forEach { println("  | $it") }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text, view.hint).filterNotNull().map { it.toString() }.filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
