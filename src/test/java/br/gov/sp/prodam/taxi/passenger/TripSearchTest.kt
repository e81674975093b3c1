package br.gov.sp.prodam.taxi.passenger

import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import br.gov.sp.prodam.taxi.passenger.activity.HomeActivity
import br.gov.sp.prodam.taxi.passenger.extension.addAndOrganizeHistoryGeolocation
import br.gov.sp.prodam.taxi.passenger.extension.findHistoryGeolocation
import br.gov.sp.prodam.taxi.passenger.fragment.AutoCompleteFragment
import br.gov.sp.prodam.taxi.passenger.model.Geolocation
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "pt-rBR")
class TripSearchTest : AppTest() {

    @After
    fun stopServers() = StandIns.stop()

    /**
     * Waits for the address label, clicks it, then waits for the search fragment added under tag
     * to have a view; these tests use "O" for the origin and "D" for the destination.
     */
    private fun openSearch(home: HomeActivity, label: Int, tag: String): AutoCompleteFragment {
        StandIns.waitFor(15) { home.findViewById<View>(label) != null }
        home.findViewById<View>(label).performClick()
        StandIns.waitFor { (home.supportFragmentManager.findFragmentByTag(tag) as AutoCompleteFragment?)?.view != null }
        return home.supportFragmentManager.findFragmentByTag(tag) as AutoCompleteFragment
    }

    /**
     * Sends a down event and an up event 50 ms later at the row's centre, so the list's own touch
     * handling picks the row, as a finger would. row counts visible children, not adapter
     * positions.
     */
    private fun tap(list: RecyclerView, row: Int) {
        val child = list.getChildAt(row)
        val x = child.x + child.width / 2f
        val y = child.y + child.height / 2f
        val down = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * Setting the text fires the field's text watchers just as typing does.
     */
    private fun type(search: AutoCompleteFragment, text: String) =
            search.view!!.findViewById<EditText>(R.id.autocomplete_places).setText(text)

    @Test
    fun aDestinationChosenFromThePredictionsIsStoredMarkedRoutedAndRemembered() {
        val (home, map) = StandIns.openHome()
        val search = openSearch(home, R.id.label_address_destination, "D")
        // The stub client connects only when a task posted to the main looper runs, so the test
        // waits for that before it types.
        StandIns.waitFor { search.mGoogleApiClient.isConnected }

        type(search, "Parque Ibira")
        val results = search.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        StandIns.waitFor { results.childCount > 0 }
        assertEquals("Parque Ibirapuera", results.getChildAt(0).findViewById<TextView>(R.id.primaryText).text.toString())
        tap(results, 0)
        StandIns.waitFor { search.view!!.findViewById<View>(R.id.layoutItemSelected).visibility == View.VISIBLE }
        // Choosing a prediction only shows it as selected; this button confirms it.
        search.view!!.findViewById<View>(R.id.btn_address_selected).performClick()

        // A polyline appears once the route has been fetched, which is after the destination was
        // stored.
        StandIns.waitFor { map.polylines.isNotEmpty() }
        val destination = StandIns.passenger().currentRace.geolocationData.destination
        // The formatted address comes from the place's details, while typedAddress keeps the
        // prediction text the user chose.
        assertTrue(destination.formattedAddress.startsWith("Avenida Pedro Álvares Cabral"))
        assertEquals("Parque Ibirapuera", destination.typedAddress)
        assertEquals(destination.formattedAddress, home.findViewById<TextView>(R.id.label_address_destination).text.toString())
        // Stored positions are strings, so the marker's latitude is compared in its toString form.
        assertTrue(map.markers.any { it.position.latitude.toString() == destination.position.lat })
        assertEquals(listOf("sp-parque-ibirapuera"), findHistoryGeolocation().map { it.geolocation!!.placeId })
        assertNull(home.supportFragmentManager.findFragmentByTag("D"))
        StandIns.moveDevice(LatLng(-23.5620, -46.6550))  // the map still reads the stored race
        // Runs the looper for 1.5 s so the location update is handled before the test ends and its
        // servers stop.
        StandIns.pause(1500)
    }

    @Test
    fun aRememberedAddressIsChosenDirectlyAndShortTextSearchesNothing() {
        val (home, _) = StandIns.openHome()
        addAndOrganizeHistoryGeolocation(Geolocation().apply {
            placeId = "sp-estacao-da-luz"; formattedAddress = "Praça da Luz, 1 - Luz, São Paulo - SP, 01120-010, Brasil"
            typedAddress = "Estação da Luz"; position.lat = "-23.5347"; position.lng = "-46.6353"
        })
        val search = openSearch(home, R.id.label_address_origin, "O")
        StandIns.waitFor { search.mGoogleApiClient.isConnected }

        type(search, "Luz")
        StandIns.pause(1500)
        assertEquals(0, search.view!!.findViewById<RecyclerView>(R.id.recyclerView).childCount)
        assertTrue(!File("target/stand-ins.log").readText().contains("autocomplete"))

        val history = search.view!!.findViewById<RecyclerView>(R.id.historyRecyclerView)
        StandIns.waitFor { history.childCount == 1 }
        // A history row is chosen at once: no confirm button, and the search closes by itself.
        tap(history, 0)

        StandIns.waitFor { home.supportFragmentManager.findFragmentByTag("O") == null }
        assertEquals("-23.5347", StandIns.passenger().currentRace.geolocationData.origin.position.lat)
        assertEquals("Praça da Luz, 1 - Luz, São Paulo - SP, 01120-010, Brasil", home.findViewById<TextView>(R.id.label_address_origin).text.toString())
    }

    @Test
    fun cancelClosesTheSearch() {
        val (home, _) = StandIns.openHome()
        val search = openSearch(home, R.id.label_address_destination, "D")

        search.view!!.findViewById<View>(R.id.btnCancelar).performClick()
        StandIns.waitFor { home.supportFragmentManager.findFragmentByTag("D") == null }
        // Cancel stores no destination, leaving the formatted address an empty string.
        assertEquals("", StandIns.passenger().currentRace.geolocationData.destination.formattedAddress)
    }

    @Test
    fun theHistoryKeepsTheTenNewestAndARepeatIsOnlyRefreshed() {
        // null skips the simulated location; only the stored history matters here.
        StandIns.openHome(null)
        fun remember(n: Int) = addAndOrganizeHistoryGeolocation(Geolocation().apply {
            placeId = "lugar-$n"; formattedAddress = "Rua $n"; position.lat = "-23.5"; position.lng = "-46.6"
        })
        (1..11).forEach { remember(it); Thread.sleep(2) }
        assertEquals((11 downTo 2).map { "lugar-$it" }, findHistoryGeolocation().map { it.geolocation!!.placeId })

        // Remembering lugar-5 again moves it to the front without a second copy, so there are
        // still ten entries and lugar-2 stays.
        remember(5)

        assertEquals(listOf("lugar-5") + (11 downTo 2).filter { it != 5 }.map { "lugar-$it" },
                findHistoryGeolocation().map { it.geolocation!!.placeId })
    }
}
