/*
 * Checks the screens Home sends to when location is not allowed or GPS is off, and how those
 * screens lead back. Before each test StandIns is started and a logged-in user is stored. Location
 * permission is not granted unless a test grants it. The gps helper switches the provider and
 * drains the looper so the app sees the change. started pulls every queued started intent, so each
 * later call sees only newer ones.
 */
package br.gov.sp.prodam.taxi.passenger

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import br.gov.sp.prodam.taxi.passenger.activity.GpsNotPermissionActivity
import br.gov.sp.prodam.taxi.passenger.activity.GpsUnavailableActivity
import br.gov.sp.prodam.taxi.passenger.activity.HomeActivity
import br.gov.sp.prodam.taxi.passenger.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
class LocationScreensTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun startServers() {
        StandIns.start()
        StandIns.storeLoggedInUser()
    }

    @After
    fun stopServers() = StandIns.stop()

    /**
     * The looper is drained after the switch so that any listener reacting to the provider change
     * has run before the test checks.
     */
    private fun gps(on: Boolean) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Consumes the queue of started intents, so two checks in a row never see the same intent.
     */
    private fun started(activity: Activity): List<Intent> = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    private fun opens(activity: Activity, screen: Class<*>) = started(activity).any { it.component?.className == screen.name }

    @Test
    fun withoutTheLocationPermissionHomeOpensTheNoPermissionScreenWhichAsksAgain() {
        // Without permission, Home must start GpsNotPermissionActivity and finish itself.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertTrue(opens(home, GpsNotPermissionActivity::class.java))
        assertTrue(home.isFinishing)

        val screen = Robolectric.buildActivity(GpsNotPermissionActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.btn_try_again).performClick()
        val asked = shadowOf(screen).lastRequestedPermission
        // Try again must ask with request code 1 for fine location only.
        assertEquals(1, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions)

        // A grant starts MainActivity.
        screen.onRequestPermissionsResult(1, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(opens(screen, MainActivity::class.java))

        // A denial opens the app details settings for this package. started has already consumed
        // the MainActivity intent, so single() sees only this one.
        screen.onRequestPermissionsResult(1, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val settings = started(screen).single()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
    }

    @Test
    fun withGpsOffHomeOpensTheGpsScreenWhichReturnsToTheStartOnceGpsIsOn() {
        // Permission is granted and GPS is off, so Home must go to the GPS screen instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        gps(false)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertTrue(opens(home, GpsUnavailableActivity::class.java))

        val controller = Robolectric.buildActivity(GpsUnavailableActivity::class.java).setup()
        val screen = controller.get()
        screen.findViewById<View>(R.id.btn_try_again).performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(screen).single().action)

        // Resuming while GPS is still off starts nothing. Once it is on, resuming starts
        // MainActivity and finishes the screen.
        controller.pause().resume()
        assertTrue(started(screen).isEmpty())
        gps(true)
        controller.pause().resume()
        assertTrue(opens(screen, MainActivity::class.java))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun turningGpsOffWhileHomeIsOpenLeadsToTheGpsScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        gps(true)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // With GPS on, Home opens normally. Switching GPS off afterwards must start the GPS screen
        // from the open Home.
        assertTrue(!opens(home, GpsUnavailableActivity::class.java))

        gps(false)

        assertTrue(opens(home, GpsUnavailableActivity::class.java))
    }
}
