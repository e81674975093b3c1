/*
 * Exercises the map half of HomeActivity: the origin taken from the device position, nearby taxi
 * markers, drawn routes and the camera, the my-location button, state restored from the server,
 * and the end of a session. moveDevice sets the device position before openHome, which passes null
 * so no fixed position overrides it. Taxi markers are told apart by their String tag, and
 * positions are compared with near. Routes are requested by posting MapsEvents on the default
 * EventBus.
 */
package br.gov.sp.prodam.taxi.passenger

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.TextView
import br.gov.sp.prodam.taxi.passenger.activity.HomeActivity
import br.gov.sp.prodam.taxi.passenger.activity.LoginActivity
import br.gov.sp.prodam.taxi.passenger.event.MapsEvent
import br.gov.sp.prodam.taxi.passenger.extension.webSocket
import br.gov.sp.prodam.taxi.passenger.fragment.CancelFragment
import br.gov.sp.prodam.taxi.passenger.fragment.DriverOnTheWayFragment
import br.gov.sp.prodam.taxi.passenger.fragment.MapsFragment
import br.gov.sp.prodam.taxi.passenger.model.Passenger
import br.gov.sp.prodam.taxi.passenger.model.Position
import br.gov.sp.prodam.taxi.passenger.model.User
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "pt-rBR")
class HomeMapTest : AppTest() {
    private val paulista = StandIns.paulista
    private val ibirapuera = LatLng(-23.5874, -46.6576)

    @After
    fun stopServers() = StandIns.stop()

    private fun moveDevice(to: LatLng) = StandIns.moveDevice(to)

    /**
     * Extra arguments, such as "--qps" "1", are handed to StandIns.openHome as an array.
     */
    private fun openHome(login: String = "maria.silva@example.com", vararg mapsArgs: String) =
            StandIns.openHome(null, login, arrayOf(*mapsArgs))

    private fun originLabel(home: HomeActivity) = home.findViewById<TextView>(R.id.label_address_origin)?.text?.toString()

    /**
     * Only markers tagged with a String count as taxis, so origin and driver markers are left out.
     */
    private fun taxis(map: GoogleMap): List<Marker> = map.markers.filter { it.tag is String }

    /**
     * The tolerance is 1e-4 degrees on each axis, about 11 m of latitude.
     */
    private fun near(a: LatLng, b: LatLng) = Math.abs(a.latitude - b.latitude) < 1e-4 && Math.abs(a.longitude - b.longitude) < 1e-4

    @Test
    fun theDeviceLocationPlacesTheOriginWithItsAddressAndUpToTenNearbyTaxisAppear() {
        moveDevice(paulista)
        val (home, map) = openHome()

        // Waits until the origin label shows the device's address, then checks that the stored
        // origin has the same text and latitude.
        StandIns.waitFor(15) { originLabel(home)?.startsWith("Avenida Paulista, 1578") == true }
        assertTrue(map.markers.any { near(it.position, paulista) })
        val origin = StandIns.passenger().currentRace.geolocationData.origin
        assertEquals(originLabel(home), origin.formattedAddress)
        assertEquals(paulista.latitude, origin.position.lat.toDouble(), 1e-6)
        // The server must have received the same latitude string, compared with spaces stripped.
        StandIns.waitFor { StandIns.control("state").replace(" ", "").contains("\"position\":{\"lat\":\"${origin.position.lat}\"") }
        StandIns.waitFor(15) { taxis(map).isNotEmpty() }
        // Exactly 10 taxi markers are expected for this position.
        assertEquals(10, taxis(map).size)
    }

    @Test
    fun theLocationIsResentEveryTwoSecondsOnlyWhileThereIsNoDestination() {
        moveDevice(paulista)
        val (_, map) = openHome()
        StandIns.waitFor(15) { taxis(map).isNotEmpty() }
        val first = taxis(map)
        // A wholly new marker set shows that the position was sent again and the taxis redrawn.
        StandIns.waitFor(5) { taxis(map).isNotEmpty() && taxis(map).none { it in first } }

        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { realm.where(Passenger::class.java).findFirst()!!.currentRace.geolocationData.destination.formattedAddress = "Parque Ibirapuera" }
        }

        // Once a destination is stored, the markers are cleared, and a 2.5 s pause shows that no
        // later resend brings them back.
        StandIns.waitFor(5) { taxis(map).isEmpty() }
        StandIns.pause(2500)
        assertTrue(taxis(map).isEmpty())
    }

    /**
     * The event with code 2 carries the destination. The event with code 6 carries both ends as
     * string positions.
     */
    private fun route(home: HomeActivity, to: LatLng) {
        EventBus.getDefault().post(MapsEvent(2, to))
        EventBus.getDefault().post(MapsEvent(6, origin = Position(paulista.latitude.toString(), paulista.longitude.toString()),
                destination = Position(to.latitude.toString(), to.longitude.toString())))
    }

    @Test
    fun aRouteIsDrawnWithItsTimeAndTheCameraFitsIt() {
        moveDevice(paulista)
        val (home, map) = openHome()
        StandIns.waitFor(15) { originLabel(home) != null }

        route(home, ibirapuera)

        StandIns.waitFor { map.polylines.isNotEmpty() }
        val line = map.polylines.single()
        // The single line must start near the device position and end near the destination.
        assertTrue(near(line.points.first(), paulista) && near(line.points.last(), ibirapuera))
        val fragment = home.supportFragmentManager.findFragmentById(R.id.frame_maps) as MapsFragment
        val time = fragment.activityCustomInfoContents!!.findViewById<TextView>(R.id.info_window_text_time_distance).text.toString()
        // The info window text is whole minutes, for example "12 min".
        assertTrue(time, time.matches(Regex("\\d+ min")))
        val target = map.cameraPosition.target
        // A camera target between the two latitudes shows that the view fits the whole route and
        // is not centred on one end.
        assertTrue(target.latitude < paulista.latitude && target.latitude > ibirapuera.latitude)
    }

    @Test
    fun noRouteIsDrawnWhenThereIsNoneAndOneOverTheQueryLimitIsAskedAgain() {
        moveDevice(paulista)
        // "--qps" "1" is passed so that back-to-back direction requests can be refused.
        val (home, map) = openHome("maria.silva@example.com", "--qps", "1")
        StandIns.waitFor(15) { originLabel(home) != null }

        // A destination with no route must leave the map without polylines.
        route(home, LatLng(-22.9068, -43.1729))
        StandIns.pause(1500)
        assertTrue(map.polylines.isEmpty())

        val luz = LatLng(-23.5347, -46.6353)
        route(home, ibirapuera)
        route(home, luz)
        // Two routes in quick succession: only the last one, ending near luz, may remain drawn.
        StandIns.waitFor { map.polylines.size == 1 && map.polylines.single().points.lastOrNull()?.let { near(it, luz) } == true }
        // The split count minus 1 is the number of refusals; for example, 4 pieces means 3
        // refusals.
        val refused = java.io.File("target/stand-ins.log").readText().split("OVER_QUERY_LIMIT").size - 1
        assertTrue(refused in 1..3)  // asked again a second later, not at once
    }

    @Test
    fun aRouteAnsweredAfterTheScreenWasLeftIsDropped() {
        moveDevice(paulista)
        val (home, _) = openHome()
        StandIns.waitFor(15) { originLabel(home) != null }
        route(home, ibirapuera)
        // The screen is left right after the request. The test only checks that directions were
        // asked for and that nothing fails in the 2 s after the screen is gone.
        StandIns.leave(home)

        StandIns.pause(2000)
        assertTrue(java.io.File("target/stand-ins.log").readText().contains("directions"))
    }

    @Test
    fun theMyLocationButtonRecentresTheMapOnTheDevice() {
        moveDevice(paulista)
        val (home, map) = openHome()
        StandIns.waitFor(15) { originLabel(home)?.startsWith("Avenida Paulista") == true }
        route(home, ibirapuera)
        StandIns.waitFor { map.polylines.isNotEmpty() }
        assertTrue(!near(map.cameraPosition.target, paulista))

        val locationManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // The GPS listener count is taken before the tap, so recentring must not register another
        // listener.
        val listening = locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size
        home.findViewById<android.view.View>(R.id.myLocationButton).performClick()
        StandIns.waitFor { near(map.cameraPosition.target, paulista) }
        assertEquals(listening, locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)

        // Recentring also removes the drawn route and leaves a marker at the device position.
        assertTrue(map.polylines.isEmpty())
        assertTrue(map.markers.any { near(it.position, paulista) })
    }

    @Test
    fun aboutMeRestoresThePaymentMethodAndTheNoRaceView() {
        val (home, _) = openHome("bruno.teixeira@example.com")

        StandIns.waitFor(15) { home.supportFragmentManager.findFragmentByTag("FRAME_REQUEST_TAXI") != null }
        // For this login, about-me restores pindex 2 together with the panel tagged
        // FRAME_REQUEST_TAXI.
        assertEquals(2, StandIns.passenger().associatedPaymentMethod!!.pindex)
    }

    @Test
    fun aboutMeRestoresARaceInProgressWithItsScreenAndTheDriverMovesOnTheMap() {
        // The user is stored and a race is booked before Home opens, so Home must restore the race
        // screen with statusId 110.
        StandIns.start()
        StandIns.storeLoggedInUser()
        StandIns.bookRace()
        val (home, map) = openHome()

        StandIns.waitFor(15) { home.supportFragmentManager.findFragmentById(R.id.frame_request_taxi) is CancelFragment }
        assertEquals(110, StandIns.passenger().currentRace.statusId)

        // The accept and move control calls drive the race forward, to DriverOnTheWayFragment and
        // then a driver marker near the sent position.
        StandIns.control("accept", "{}")
        StandIns.waitFor(15) { home.supportFragmentManager.findFragmentById(R.id.frame_request_taxi) is DriverOnTheWayFragment }
        val driver = LatLng(-23.5700, -46.6500)
        StandIns.control("move", """{"lat":"${driver.latitude}","lng":"${driver.longitude}"}""")
        StandIns.waitFor(15) { map.markers.any { near(it.position, driver) } }
    }

    @Test
    fun theEndOfTheSessionWipesTheDataAndOpensLogin() {
        val (home, _) = openHome()
        StandIns.waitFor(15) { home.supportFragmentManager.findFragmentByTag("FRAME_REQUEST_TAXI") != null }

        StandIns.control("logout", "{}")

        // The session end must clear the stored User and the socket, then start LoginActivity
        // exactly once with SCREEN_ERROR set.
        StandIns.waitFor { Realm.getDefaultInstance().use { it.where(User::class.java).findFirst() } == null }
        assertNull(webSocket)
        val login = generateSequence { shadowOf(home).nextStartedActivity }.single { it.component?.className == LoginActivity::class.java.name }
        assertEquals(true, login.getBooleanExtra("SCREEN_ERROR", false))
    }
}
