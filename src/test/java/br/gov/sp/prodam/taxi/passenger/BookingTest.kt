/*
 * Exercises the request, fare and booking flow of HomeActivity under Robolectric with the pt-BR
 * locale. Each test first calls openWithTrip, which opens Home through StandIns, waits for the
 * request panel and an origin address, then writes a destination into the stored Passenger.
 * requestTaxi then taps the request button, and fares waits for the fare list to show rows.
 * Screens are found by fragment tag or by what fills frame_request_taxi, and the results are
 * checked against views, Realm data and the StandIns state or log.
 */
package br.gov.sp.prodam.taxi.passenger

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import android.view.View
import android.widget.Button
import android.widget.TextView
import br.gov.sp.prodam.taxi.passenger.activity.HomeActivity
import br.gov.sp.prodam.taxi.passenger.fragment.CancelFragment
import br.gov.sp.prodam.taxi.passenger.fragment.DiscountFragment
import br.gov.sp.prodam.taxi.passenger.fragment.LoadingUpdateDialog
import br.gov.sp.prodam.taxi.passenger.fragment.PaymentMethodFragment
import br.gov.sp.prodam.taxi.passenger.fragment.RequestTaxiFragment
import br.gov.sp.prodam.taxi.passenger.fragment.TaxiRioAlert
import br.gov.sp.prodam.taxi.passenger.fragment.TaxiRioDialog
import br.gov.sp.prodam.taxi.passenger.model.Passenger
import br.gov.sp.prodam.taxi.passenger.model.User
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "pt-rBR")
class BookingTest : AppTest() {
    /**
     * Both are set only by openWithTrip, so any helper used before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var home: HomeActivity
    private lateinit var map: GoogleMap

    @After
    fun stopServers() = StandIns.stop()

    /**
     * Returns null while no fragment with that tag is added; tests poll on this instead of
     * assuming a transaction has run.
     */
    private fun fragment(tag: String) = home.supportFragmentManager.findFragmentByTag(tag)

    /**
     * The type of fragment in this frame tells which stage the trip is at: RequestTaxiFragment
     * before booking, CancelFragment after it.
     */
    private fun panel() = home.supportFragmentManager.findFragmentById(R.id.frame_request_taxi)

    /**
     * Message of the TaxiRioDialog banner, or null when no banner is shown; tests compare it with
     * string resources.
     */
    private fun banner() = (fragment("TaxiRioDialogKey") as TaxiRioDialog?)?.msg

    /** Opens Home with the trip chosen, as the search screens leave it. */
    private fun openWithTrip(login: String = "maria.silva@example.com", destination: LatLng = LatLng(-23.5874, -46.6576),
                             device: LatLng = StandIns.paulista) {
        val opened = StandIns.openHome(device, login)
        home = opened.first
        map = opened.second
        // The destination must be written only after the origin address is stored, so the first
        // phase of the screen has settled before the trip is completed.
        StandIns.waitFor(15) { panel() is RequestTaxiFragment && StandIns.passenger().currentRace.geolocationData.origin.formattedAddress.isNotEmpty() }
        // The destination is written straight into Realm in one transaction, with its position
        // kept as strings as the model stores them.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                realm.where(Passenger::class.java).findFirst()!!.currentRace.geolocationData.destination.apply {
                    formattedAddress = "Avenida Pedro Álvares Cabral - Vila Mariana, São Paulo - SP, 04094-050, Brasil"
                    typedAddress = "Parque Ibirapuera"; placeId = "sp-parque-ibirapuera"
                    position.lat = destination.latitude.toString(); position.lng = destination.longitude.toString()
                }
            }
        }
    }

    /**
     * Splitting gives one more piece than there are matches, for example 2 fare requests give 3.
     * Only before-and-after values are compared, so the offset cancels out.
     */
    private fun faresAsked() = java.io.File("target/stand-ins.log").readText().split("races/getFares").size

    private fun requestTaxi() = home.findViewById<View>(R.id.btn_request_taxi).performClick()

    /**
     * Elvis binds tighter than >, so this reads (childCount ?: 0) > 0. It waits until at least one
     * fare row is laid out.
     */
    private fun fares(): DiscountFragment {
        StandIns.waitFor { (fragment("DiscountDialogFragmentKey") as DiscountFragment?)?.view?.findViewById<RecyclerView>(R.id.rv_list_discount)?.childCount ?: 0 > 0 }
        return fragment("DiscountDialogFragmentKey") as DiscountFragment
    }

    /**
     * Only rows currently attached to the RecyclerView are returned, not every adapter item.
     */
    private fun fareRows(fares: DiscountFragment) = fares.view!!.findViewById<RecyclerView>(R.id.rv_list_discount).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Taps the booking button of the given row, the first one by default.
     */
    private fun book(fares: DiscountFragment, row: Int = 0) = fareRows(fares)[row].findViewById<Button>(R.id.btn_discount_request_taxi).performClick()

    @Test
    fun withNoPaymentMethodRequestingOpensItAndCashIsStoredSentAndTheFaresOpen() {
        openWithTrip()
        requestTaxi()
        StandIns.waitFor { (fragment("PaymentMethodFragmentKey") as PaymentMethodFragment?)?.view != null }

        (fragment("PaymentMethodFragmentKey") as PaymentMethodFragment).view!!.findViewById<View>(R.id.payment_cash).performClick()

        val fares = fares()
        // Tapping cash must leave pindex 1 stored locally.
        assertEquals(1, StandIns.passenger().associatedPaymentMethod!!.pindex)
        // Spaces are removed so the check on the server's state does not depend on how its JSON is
        // spaced.
        assertTrue(StandIns.control("state").replace(" ", "").contains("\"paymentMethod\":{\"pindex\":1"))
        val first = fareRows(fares)[0]
        assertEquals("Normal", first.findViewById<TextView>(R.id.tv_discount_fare).text.toString())
        // The price uses a comma decimal with two digits, for example "12,50", which follows from
        // the pt-BR qualifier.
        assertTrue(first.findViewById<TextView>(R.id.tv_discount_estimated_price).text.matches(Regex("\\d+,\\d\\d")))
        assertTrue(first.findViewById<TextView>(R.id.tv_discount_amount_of_drivers).text.toString().toInt() > 0)
        assertEquals(View.VISIBLE, fares.view!!.findViewById<View>(R.id.payment_selected_cash).visibility)
    }

    @Test
    fun changingThePaymentMethodFromTheFaresRefreshesThemWithTheUpdateDialog() {
        openWithTrip("bruno.teixeira@example.com")
        requestTaxi()
        val before = fares()
        // This login starts with credit already chosen, so the fares open without asking for a
        // payment method.
        assertEquals(View.VISIBLE, before.view!!.findViewById<View>(R.id.payment_selected_credit).visibility)

        before.view!!.findViewById<View>(R.id.btn_change_payment_method).performClick()
        StandIns.waitFor { (fragment("PaymentMethodFragmentKey") as PaymentMethodFragment?)?.view != null }
        (fragment("PaymentMethodFragmentKey") as PaymentMethodFragment).view!!.findViewById<View>(R.id.payment_cash).performClick()

        // Changing the method must show LoadingUpdateDialog while the fares are refreshed.
        StandIns.waitFor { home.supportFragmentManager.fragments.any { it is LoadingUpdateDialog } }
        val after = fares()
        // The refresh replaces the fare fragment with a new instance, so this checks identity and
        // not content.
        assertTrue(after !== before)
        assertEquals(View.VISIBLE, after.view!!.findViewById<View>(R.id.payment_selected_cash).visibility)
        // LoadingUpdateDialog dismisses itself 1000 ms after its view is created, well within this
        // wait.
        StandIns.waitFor(5) { home.supportFragmentManager.fragments.none { it is LoadingUpdateDialog } }
    }

    @Test
    fun aRefusedPaymentMethodReturnsToTheRequestPanelWithTheError() {
        openWithTrip()
        // Both the stored token and the password are replaced, so the server refuses the payment
        // call.
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { realm.where(User::class.java).findFirst()!!.token = "desconhecido"; realm.where(User::class.java).findFirst()!!.password = "x" } }
        requestTaxi()
        StandIns.waitFor { (fragment("PaymentMethodFragmentKey") as PaymentMethodFragment?)?.view != null }

        (fragment("PaymentMethodFragmentKey") as PaymentMethodFragment).view!!.findViewById<View>(R.id.payment_cash).performClick()

        StandIns.waitFor { banner() == home.getString(R.string.error_server) }
        // After the refusal the payment screen is removed and the request panel is back, still
        // visible.
        assertTrue(fragment("PaymentMethodFragmentKey") == null && panel() is RequestTaxiFragment)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.frame_request_taxi).visibility)
    }

    @Test
    fun faresArrivingWhileTheAppIsInTheBackgroundAreShownOnReturn() {
        openWithTrip("bruno.teixeira@example.com")
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        requestTaxi()
        // Pause, stop and save state put Home in the background. A plain fragment commit after
        // onSaveInstanceState throws, so this checks that the fares are still added and shown once
        // Home returns.
        instrumentation.callActivityOnPause(home)
        instrumentation.callActivityOnStop(home)
        instrumentation.callActivityOnSaveInstanceState(home, Bundle())

        StandIns.waitFor { fragment("DiscountDialogFragmentKey") != null }
        instrumentation.callActivityOnRestart(home)
        instrumentation.callActivityOnStart(home)
        instrumentation.callActivityOnResume(home)
        assertEquals("Normal", fareRows(fares())[0].findViewById<TextView>(R.id.tv_discount_fare).text.toString())
    }

    @Test
    fun bookingAFareStoresTheRaceAndShowsTheWaitingScreenWithItsWarning() {
        openWithTrip("bruno.teixeira@example.com")
        requestTaxi()
        book(fares())

        StandIns.waitFor { panel() is CancelFragment }
        // The stored race gets the id from the booking answer, and the server's state must name
        // the same race.
        assertTrue(StandIns.passenger().currentRace.raceId.startsWith("RC-"))
        StandIns.waitFor { banner() == home.getString(R.string.warning_finding_drivers) }
        val waiting = (panel() as CancelFragment).view!!
        assertTrue(waiting.findViewById<TextView>(R.id.label_address_destination_cancel).text.startsWith("Avenida Pedro Álvares Cabral"))
        assertTrue(StandIns.control("state").contains(StandIns.passenger().currentRace.raceId))
    }

    @Test
    fun bookingWhileARaceIsOpenSaysSo() {
        openWithTrip("bruno.teixeira@example.com")
        requestTaxi()
        val fares = fares()
        // A race is opened on the server after the fares are shown, so booking the loaded fare
        // must be turned down with ride_already_open.
        StandIns.bookRace()

        book(fares)

        StandIns.waitFor { banner() == home.getString(R.string.ride_already_open) }
        assertTrue(panel() is RequestTaxiFragment)
    }

    @Test
    fun aChangedFareRaisesTheAlertWhoseOkRefreshesTheFares() {
        openWithTrip("bruno.teixeira@example.com")
        requestTaxi()
        val fares = fares()
        // The payment method is changed both on the server and in Realm after the fares are
        // loaded, so the fare being booked no longer matches and the fare_has_changed alert
        // appears.
        StandIns.post("aboutme/setmypaymentmethod", """{"pindex":3,"name":"Cartão de débito"}""")
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { realm.where(Passenger::class.java).findFirst()!!.associatedPaymentMethod!!.pindex = 3 } }

        book(fares)

        StandIns.waitFor { (fragment("TaxiRioDialogAlertKey") as TaxiRioAlert?)?.view != null }
        val alert = fragment("TaxiRioDialogAlertKey") as TaxiRioAlert
        assertEquals(home.getString(R.string.fare_has_changed), alert.title)
        // OK must send a new fares request. Afterwards the alert closes and the same fragment gets
        // rows again, which the second booking then uses.
        val asked = faresAsked()
        alert.view!!.findViewById<View>(R.id.buttons_ok).performClick()
        StandIns.waitFor { faresAsked() > asked }
        StandIns.waitFor { fragment("TaxiRioDialogAlertKey") == null && fareRows(fares).isNotEmpty() }
        book(fares)
        StandIns.waitFor { panel() is CancelFragment }
    }

    @Test
    fun aTripWithNoTaxiNearShowsTheNoDriverMessage() {
        // Only the device position differs. Rows are not awaited here because the panel shows
        // discount_driver_unavailable instead.
        openWithTrip("bruno.teixeira@example.com", device = LatLng(-23.4356, -46.4731))
        requestTaxi()

        StandIns.waitFor { (fragment("DiscountDialogFragmentKey") as DiscountFragment?)?.view != null }
        val fares = fragment("DiscountDialogFragmentKey") as DiscountFragment
        assertEquals(View.VISIBLE, fares.view!!.findViewById<View>(R.id.discount_driver_unavailable).visibility)
    }
}
