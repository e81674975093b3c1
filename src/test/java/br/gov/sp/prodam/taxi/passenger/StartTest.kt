package br.gov.sp.prodam.taxi.passenger

import android.Manifest
import android.app.Activity
import br.gov.sp.prodam.taxi.passenger.activity.LoginActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test
    fun withNoStoredUserTheLauncherOpensLoginAndAsksForPermissions() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>

        val activity = Robolectric.buildActivity(launcher, launch).setup().get()

        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertEquals(listOf(LoginActivity::class.java.name), started.mapNotNull { it.component?.className }
                .filter { it.startsWith(BuildConfig::class.java.`package`!!.name) })
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
