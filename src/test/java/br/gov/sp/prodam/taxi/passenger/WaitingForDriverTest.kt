/*
 * Exercises the panel Home shows while a booked race waits for a driver. The tests cover what the
 * panel shows and cancelling through the confirm alert. They also cover cancels answered after the
 * screen is gone or with the servers down, and driver events played through the backend's control
 * endpoint: unavailable, accept then cancel, and a new destination. Each test starts from
 * StandIns.openWaiting, which books the race before Home opens, and keeps the activity and map in
 * the lateinit fields the helpers read.
 */
package br.gov.sp.prodam.taxi.passenger

import android.view.View
import android.widget.TextView
import br.gov.sp.prodam.taxi.passenger.activity.HomeActivity
import br.gov.sp.prodam.taxi.passenger.fragment.CancelFragment
import br.gov.sp.prodam.taxi.passenger.fragment.DriverOnTheWayFragment
import br.gov.sp.prodam.taxi.passenger.fragment.RequestTaxiFragment
import br.gov.sp.prodam.taxi.passenger.fragment.TaxiRioAlert
import br.gov.sp.prodam.taxi.passenger.fragment.TaxiRioDialog
import com.google.android.gms.maps.GoogleMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "pt-rBR")
class WaitingForDriverTest : AppTest() {
    private lateinit var home: HomeActivity
    private lateinit var map: GoogleMap

    @After
    fun stopServers() = StandIns.stop()

    /**
     * The fragment in this frame marks the race's stage: CancelFragment while waiting,
     * DriverOnTheWayFragment after an accept, RequestTaxiFragment once the race is reset.
     */
    private fun panel() = home.supportFragmentManager.findFragmentById(R.id.frame_request_taxi)

    /**
     * The message of the shown dialog, or null when none is shown.
     */
    private fun banner() = (home.supportFragmentManager.findFragmentByTag("TaxiRioDialogKey") as TaxiRioDialog?)?.msg

    private fun openWaiting() = StandIns.openWaiting().let { home = it.first; map = it.second }

    /**
     * Opens the confirm alert from the cancel button, waits for its view, then clicks the button
     * with the given id, yes or no.
     */
    private fun answerCancel(answer: Int) {
        (panel() as CancelFragment).view!!.findViewById<View>(R.id.btn_cancel_race).performClick()
        StandIns.waitFor { (home.supportFragmentManager.findFragmentByTag("TaxiRioDialogAlertKey") as TaxiRioAlert?)?.view != null }
        (home.supportFragmentManager.findFragmentByTag("TaxiRioDialogAlertKey") as TaxiRioAlert).view!!.findViewById<View>(answer).performClick()
    }

    /**
     * A reset race has status 99 and an empty race id; while waiting the status is 110.
     */
    private fun assertRaceReset() {
        StandIns.waitFor { panel() is RequestTaxiFragment }
        assertEquals(99, StandIns.passenger().currentRace.statusId)
        assertEquals("", StandIns.passenger().currentRace.raceId)
    }

    @Test
    fun theWaitingScreenShowsTheTripAndCancellingAsksThenCancels() {
        openWaiting()
        val view = (panel() as CancelFragment).view!!
        // bookRace stores the coordinates themselves as the formatted address, so the label shows
        // them verbatim.
        assertEquals("-23.5614,-46.6559", view.findViewById<TextView>(R.id.label_address_origin_cancel).text.toString())
        assertEquals(110, StandIns.passenger().currentRace.statusId)

        answerCancel(R.id.buttons_no)
        // Answering no only closes the alert; the waiting panel stays.
        StandIns.waitFor { home.supportFragmentManager.findFragmentByTag("TaxiRioDialogAlertKey") == null }
        assertTrue(panel() is CancelFragment)

        answerCancel(R.id.buttons_yes)
        assertRaceReset()
        // Spaces are removed so the check holds however the backend formats its JSON.
        assertTrue(StandIns.control("state").replace(" ", "").contains("\"race\":null"))
    }

    @Test
    fun aCancelAnsweredAfterTheScreenWasLeftIsTakenQuietly() {
        openWaiting()
        answerCancel(R.id.buttons_yes)
        // Home is destroyed while the cancel is in flight; the test passes if the late reply is
        // handled without failing, and the pause keeps the looper running for it.
        StandIns.leave(home)

        StandIns.waitFor { StandIns.control("state").replace(" ", "").contains("\"race\":null") }
        StandIns.pause(500)
    }

    @Test
    fun aCancelThatFailsAfterTheScreenWasLeftIsTakenQuietly() {
        openWaiting()
        // With the servers down the cancel request fails, and the 2 s pause lets that failure
        // reach the destroyed screen.
        StandIns.stop()
        answerCancel(R.id.buttons_yes)
        StandIns.leave(home)

        StandIns.pause(2000)
    }

    @Test
    fun cancellingARaceTheServerNoLongerHasReturnsToTheRequestPanel() {
        openWaiting()
        // The race is cancelled at the backend first, so the app's own cancel meets a race the
        // server no longer has and must still reset the panel.
        StandIns.post("races/cancel", "{}")

        answerCancel(R.id.buttons_yes)

        StandIns.waitFor { panel() is RequestTaxiFragment }
    }

    @Test
    fun anUnavailableOrCancellingDriverResetsTheRaceWithItsMessage() {
        openWaiting()
        StandIns.control("unavailable", "{}")
        StandIns.waitFor { banner() == home.getString(R.string.success_driver_unavailable) }
        assertRaceReset()

        // After the reset a new race is booked at the backend, and the app picks it up without
        // being reopened.
        StandIns.bookRace()
        StandIns.waitFor { panel() is CancelFragment }
        StandIns.control("accept", "{}")
        StandIns.waitFor(15) { panel() is DriverOnTheWayFragment }
        val accepted = System.currentTimeMillis()
        StandIns.waitFor { System.currentTimeMillis() - accepted > 2000 }  // the chat connects meanwhile
        StandIns.control("cancel", "{}")
        StandIns.waitFor { banner() == home.getString(R.string.success_driver_cancel) }
        assertRaceReset()
    }

    @Test
    fun aNewDestinationIsStoredMarkedAndRouted() {
        openWaiting()

        StandIns.control("destination", """{"formattedAddress":"Praça da Luz, 1 - Luz, São Paulo - SP, 01120-010, Brasil","lat":"-23.5347","lng":"-46.6353"}""")

        // Latitudes arrive both as stored strings and as map doubles, so they are compared within
        // 1e-6; null covers an empty route or an unparsable string.
        fun luz(lat: Double?) = lat != null && Math.abs(lat + 23.5347) < 1e-6
        StandIns.waitFor { luz(StandIns.passenger().currentRace.geolocationData.destination.position.lat.toDoubleOrNull()) }
        assertEquals("Praça da Luz, 1 - Luz, São Paulo - SP, 01120-010, Brasil", StandIns.passenger().currentRace.geolocationData.destination.formattedAddress)
        // The route is redrawn when the last point of some polyline lies at the new destination.
        StandIns.waitFor { map.polylines.any { luz(it.points.lastOrNull()?.latitude) } }
        assertTrue(map.markers.any { luz(it.position.latitude) })
    }
}
