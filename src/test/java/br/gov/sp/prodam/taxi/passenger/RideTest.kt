/*
 * Drives HomeActivity through a whole ride: a driver accepts, drives to the passenger, chats, the
 * ride starts and finishes, and the passenger rates or skips the rating, plus cancel and failure
 * branches along the way. StandIns.openWaiting yields the home screen and its GoogleMap with a
 * request pending. StandIns.control then pushes each stage ("accept", "start", "finish", "chat")
 * or reads the server "state". panel() reports which stage fragment sits in frame_request_taxi.
 * driverOnTheWay and finishRide are the shared prefixes, and each step waits for the previous
 * stage's fragment before sending the next event.
 */
package br.gov.sp.prodam.taxi.passenger

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.RatingBar
import android.widget.TextView
import br.gov.sp.prodam.taxi.passenger.activity.HomeActivity
import br.gov.sp.prodam.taxi.passenger.fragment.CancelFragment
import br.gov.sp.prodam.taxi.passenger.fragment.DriverOnTheWayFragment
import br.gov.sp.prodam.taxi.passenger.fragment.RaceInProgressFragment
import br.gov.sp.prodam.taxi.passenger.fragment.RatingFragment
import br.gov.sp.prodam.taxi.passenger.fragment.RequestTaxiFragment
import br.gov.sp.prodam.taxi.passenger.fragment.TaxiRioAlert
import br.gov.sp.prodam.taxi.passenger.extension.formatPhoneNumber
import br.gov.sp.prodam.taxi.passenger.fragment.TaxiRioDialog
import br.gov.sp.prodam.taxi.passenger.fragment.message.ReceiveMessageDialogFragment
import br.gov.sp.prodam.taxi.passenger.fragment.message.SendMessageDialogFragment
import br.gov.sp.prodam.taxi.passenger.mqtt.PahoMqttClient
import com.google.android.gms.maps.GoogleMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "pt-rBR")
class RideTest : AppTest() {
    private lateinit var home: HomeActivity
    private lateinit var map: GoogleMap
    /**
     * trimMargin strips the leading whitespace and "|" from the second line, leaving valid JSON
     * whose line break is only whitespace; the driver latitude -23.5650 is the one the marker
     * check looks for.
     */
    private val driver = """{"displayName":"Carlos Pereira","phoneNumber":"11987654321","carModel":"Chevrolet Spin","carColor":"Branco",
        |"carLicensePlate":"FHT-2A34","average":"4.8","lat":"-23.5650","lng":"-46.6520"}""".trimMargin()

    @After
    fun stopServers() = StandIns.stop()

    /**
     * Whichever fragment sits in frame_request_taxi tells the tests which stage of the ride the
     * screen shows.
     */
    private fun panel() = home.supportFragmentManager.findFragmentById(R.id.frame_request_taxi)

    private fun text(id: Int) = home.findViewById<TextView>(id).text.toString()

    private fun driverOnTheWay() {
        // openWaiting returns the home activity paired with its map, and both are kept for later
        // assertions.
        StandIns.openWaiting().let { home = it.first; map = it.second }
        StandIns.control("accept", driver)
        // Acceptance reaches the screen only after the control call is processed, so the wait is
        // given the longer limit of 15.
        StandIns.waitFor(15) { (panel() as? DriverOnTheWayFragment)?.view != null }
        StandIns.pause(2000)  // the chat connects meanwhile
    }

    /**
     * Spaces are stripped for matching, which also removes them from message text; that is why the
     * sent "Na frente do MASP" is looked for as "NafrentedoMASP".
     */
    private fun chat() = StandIns.control("chat").replace(" ", "")

    @Test
    fun theDriverCardShowsTheDriverAndTheMapShowsDriverPassengerAndRoute() {
        driverOnTheWay()

        assertEquals("Carlos Pereira", text(R.id.tv_card_driver_name))
        assertEquals("4.8", text(R.id.tv_card_driver_average))
        assertEquals("FHT-2A34", text(R.id.tv_card_driver_carLicensePlate))
        assertEquals("Chevrolet Spin", text(R.id.tv_card_driver_carModel))
        assertEquals("Branco", text(R.id.tv_card_driver_carColor))
        assertEquals(home.getString(R.string.taxi_on_way), text(R.id.tv_card_race_status))
        // The address line shows a "lat,lng" pair; -23.5614 is also the latitude of one of the map
        // markers checked below.
        assertEquals("-23.5614,-46.6559", text(R.id.tv_card_driver_formattedAddress))
        // The route is drawn after the card, so markers are checked only once a polyline exists.
        StandIns.waitFor { map.polylines.isNotEmpty() }
        // Latitudes are compared against a 1e-6 tolerance, because adding 23.565 to a stored
        // -23.565 gives a double near zero rather than exactly zero.
        assertTrue(map.markers.any { Math.abs(it.position.latitude + 23.565) < 1e-6 })
        assertTrue(map.markers.any { Math.abs(it.position.latitude + 23.5614) < 1e-6 })
        // After acceptance the passenger's current race must carry statusId 111.
        assertEquals(111, StandIns.passenger().currentRace.statusId)
        // The log file is read relative to the working directory, and the test waits until it
        // records a GET under /photos/.
        StandIns.waitFor(10) { java.io.File("target/stand-ins.log").readText().contains("GET /photos/") }
    }

    @Test
    fun cancellingWhileTheDriverComesResetsTheRaceAndLeavesTheChat() {
        driverOnTheWay()
        // A non-empty read topic is required here, so the empty topic checked after cancelling
        // shows the chat was left.
        assertTrue(StandIns.passenger().currentRace.chatData.getReadTopic().isNotEmpty())

        home.findViewById<View>(R.id.btn_cancel_race_drive_on_the_way).performClick()
        // The cancel button first opens a confirmation TaxiRioAlert; the cancel goes through only
        // when its buttons_yes is clicked.
        StandIns.waitFor { (home.supportFragmentManager.findFragmentByTag("TaxiRioDialogAlertKey") as TaxiRioAlert?)?.view != null }
        (home.supportFragmentManager.findFragmentByTag("TaxiRioDialogAlertKey") as TaxiRioAlert).view!!.findViewById<View>(R.id.buttons_yes).performClick()

        // The test waits for both the request panel and a cleared read topic, then expects
        // statusId 99 and a null race on the server.
        StandIns.waitFor(10) { panel() is RequestTaxiFragment && StandIns.passenger().currentRace.chatData.getReadTopic().isEmpty() }
        assertEquals(99, StandIns.passenger().currentRace.statusId)
        assertTrue(StandIns.control("state").replace(" ", "").contains("\"race\":null"))
    }

    @Test
    fun aCancelThatFailsAfterTheScreenWasLeftIsTakenQuietly() {
        driverOnTheWay()
        // With StandIns stopped the cancel request cannot succeed, and leave(home) takes the
        // screen away before the failure arrives; the test passes if nothing is thrown during the
        // pause.
        StandIns.stop()
        home.findViewById<View>(R.id.btn_cancel_race_drive_on_the_way).performClick()
        StandIns.waitFor { (home.supportFragmentManager.findFragmentByTag("TaxiRioDialogAlertKey") as TaxiRioAlert?)?.view != null }
        (home.supportFragmentManager.findFragmentByTag("TaxiRioDialogAlertKey") as TaxiRioAlert).view!!.findViewById<View>(R.id.buttons_yes).performClick()
        StandIns.leave(home)

        StandIns.pause(2000)
    }

    @Test
    fun aChatThatCannotConnectShowsTheError() {
        home = StandIns.openWaiting().first
        // The broker is stopped before the driver accepts, so the chat connection fails and
        // error_server must show in ErrorSendMessageDialogFragment.
        StandIns.stopBroker()

        StandIns.control("accept", driver)

        StandIns.waitFor(15) { home.supportFragmentManager.findFragmentByTag("ErrorSendMessageDialogFragmentKey")?.view != null }
        assertEquals(home.getString(R.string.error_server), home.supportFragmentManager.findFragmentByTag("ErrorSendMessageDialogFragmentKey")!!
                .view!!.findViewById<TextView>(R.id.label_error_message).text.toString())
    }

    @Test
    fun phoneNumbersAreDialledWithTheCountryAndCityCodes() {
        // Eleven digits with area code get +55; nine digits without one get +55 and 11; an
        // eight-digit number yields an empty string.
        assertEquals("+5511987654321", formatPhoneNumber("(11) 98765-4321"))
        assertEquals("+5511987654321", formatPhoneNumber("98765-4321"))
        assertEquals("", formatPhoneNumber("8765-4321"))
    }

    @Test
    fun callingTheDriverDialsHisNumberOrAsksForThePermission() {
        driverOnTheWay()
        val call = home.findViewById<View>(R.id.btn_card_driver_phoneNumber)

        // Without CALL_PHONE granted, the first click must request exactly that permission.
        call.performClick()
        assertTrue(shadowOf(home).lastRequestedPermission.requestedPermissions.contentEquals(arrayOf(Manifest.permission.CALL_PHONE)))

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        call.performClick()
        // Drains the started-activity queue; single throws unless exactly one ACTION_CALL intent
        // was started, and its number comes from the driver's "11987654321".
        val dial = generateSequence { shadowOf(home).nextStartedActivity }.single { it.action == Intent.ACTION_CALL }
        assertEquals("tel:+5511987654321", dial.dataString)
    }

    @Test
    fun aDriverMessageIsShownAndAnsweredOverTheChat() {
        driverOnTheWay()

        StandIns.control("chat", """{"text":"Estou chegando","code":999}""")
        // A chat message pushed through control must open ReceiveMessageDialogFragment with the
        // text and the driver's name.
        StandIns.waitFor(10) { home.supportFragmentManager.findFragmentByTag("ReceiveMessageDialogFragmentKey")?.view != null }
        val received = home.supportFragmentManager.findFragmentByTag("ReceiveMessageDialogFragmentKey") as ReceiveMessageDialogFragment
        assertEquals("Estou chegando", received.view!!.findViewById<TextView>(R.id.id_message).text.toString())
        assertEquals("Carlos Pereira", received.view!!.findViewById<TextView>(R.id.id_passenger_name).text.toString())

        received.view!!.findViewById<View>(R.id.btn_ok_got_it).performClick()
        // Clicking "ok, got it" must publish a chat message with messageCode 666.
        StandIns.waitFor(10) { chat().contains("\"messageCode\":666") }
        // Asked again for the chat (as by a repeated 111), the connected client is kept.
        val client = PahoMqttClient.instance.getMqttClient(home.applicationContext)
        assertSame(client, PahoMqttClient.instance.getMqttClient(home.applicationContext))

        StandIns.control("chat", """{"text":"Onde você está?","code":999}""")
        StandIns.waitFor(10) { (home.supportFragmentManager.findFragmentByTag("ReceiveMessageDialogFragmentKey") as ReceiveMessageDialogFragment?)
                ?.view?.findViewById<TextView>(R.id.id_message)?.text?.toString() == "Onde você está?" }
        (home.supportFragmentManager.findFragmentByTag("ReceiveMessageDialogFragmentKey") as ReceiveMessageDialogFragment)
                .view!!.findViewById<View>(R.id.btn_other_answer).performClick()
        // "Other answer" replaces the received dialog with SendMessageDialogFragment, which the
        // test waits for.
        StandIns.waitFor { (home.supportFragmentManager.findFragmentByTag("SendMessageDialogFragmentKey") as SendMessageDialogFragment?)?.view != null }
        val send = (home.supportFragmentManager.findFragmentByTag("SendMessageDialogFragmentKey") as SendMessageDialogFragment).view!!
        // With option 999 selected and nothing typed, sending must publish no messageCode 999,
        // which is checked after a 500 ms pause.
        send.findViewById<RadioButton>(999).performClick()
        send.findViewById<View>(R.id.btn_send_message).performClick()
        StandIns.pause(500)
        assertTrue(!chat().contains("\"messageCode\":999"))

        send.findViewById<TextView>(R.id.edit_message).text = "Na frente do MASP"
        send.findViewById<View>(R.id.btn_send_message).performClick()
        // Typing free text and sending again must publish it to the chat.
        StandIns.waitFor(10) { chat().contains("NafrentedoMASP") }
    }

    @Test
    fun theRideInProgressShowsTheDestinationWithoutCancelOrCall() {
        driverOnTheWay()

        // The "start" event must move the screen from DriverOnTheWayFragment to
        // RaceInProgressFragment.
        StandIns.control("start", "{}")

        StandIns.waitFor(10) { (panel() as? RaceInProgressFragment)?.view != null }
        assertEquals(home.getString(R.string.ride_in_progress), text(R.id.tv_card_race_status))
        assertEquals("-23.5874,-46.6576", text(R.id.tv_card_driver_formattedAddress))
        // During the ride both the call button and the cancel button must be GONE.
        assertEquals(View.GONE, home.findViewById<View>(R.id.btn_card_driver_phoneNumber).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.btn_cancel_race_drive_on_the_way).visibility)
        val race = StandIns.passenger().currentRace
        assertEquals("Carlos Pereira", race.driver.displayName)
        assertEquals("-23.5874,-46.6576", race.geolocationData.destination.formattedAddress)
        // The race origin and the driver's origin must share a latitude after the start.
        assertEquals(race.geolocationData.origin.position.lat, race.driver.geolocationData.origin.position.lat)
    }

    /**
     * Runs the whole ride up to the rating; "finish" is sent only after RaceInProgressFragment is
     * shown, so each event lands on the stage that expects it.
     */
    private fun finishRide(): RatingFragment {
        driverOnTheWay()
        StandIns.control("start", "{}")
        StandIns.waitFor(10) { panel() is RaceInProgressFragment }
        StandIns.control("finish", "{}")
        StandIns.waitFor(10) { (home.supportFragmentManager.findFragmentByTag("ratingFragmentKey") as RatingFragment?)?.view != null }
        return home.supportFragmentManager.findFragmentByTag("ratingFragmentKey") as RatingFragment
    }

    @Test
    fun ratingTheRideSendsTheStarsAndClearsTheRace() {
        val rating = finishRide().view!!
        assertEquals("Carlos Pereira", rating.findViewById<TextView>(R.id.label_driver_name).text.toString())
        assertEquals("Chevrolet Spin - FHT-2A34", rating.findViewById<TextView>(R.id.label_car).text.toString())
        // Under pt-BR the price must be formatted with the "R$" prefix.
        assertTrue(rating.findViewById<TextView>(R.id.price_to_pay).text.startsWith("R$"))

        // Setting the bar to 4 must reveal frame_comment before the comment is typed.
        rating.findViewById<RatingBar>(R.id.label_rating).rating = 4f
        assertEquals(View.VISIBLE, rating.findViewById<View>(R.id.frame_comment).visibility)
        rating.findViewById<TextView>(R.id.edit_comment).text = "Motorista gentil"
        rating.findViewById<View>(R.id.btn_send_rating).performClick()

        StandIns.waitFor { panel() is RequestTaxiFragment && home.supportFragmentManager.findFragmentByTag("ratingFragmentKey") == null }
        // The server must record the rating as 4.0 next to the comment, which reads
        // "Motoristagentil" here only because spaces were stripped.
        assertTrue(StandIns.control("state").replace(" ", "").contains("\"ratingSelected\":4.0,\"comment\":\"Motoristagentil\""))
        assertEquals(99, StandIns.passenger().currentRace.statusId)
    }

    @Test
    fun aRatingTheServerRefusesShowsTheInvalidDataDialog() {
        val rating = finishRide().view!!

        // After this post to races/notRating, sending the rating must bring up error_invalid_data
        // while the rating fragment stays open.
        StandIns.post("races/notRating", "{}")
        rating.findViewById<RatingBar>(R.id.label_rating).rating = 5f
        rating.findViewById<View>(R.id.btn_send_rating).performClick()

        StandIns.waitFor { (home.supportFragmentManager.findFragmentByTag("TaxiRioDialogKey") as TaxiRioDialog?)?.msg == home.getString(R.string.error_invalid_data) }
        assertTrue(home.supportFragmentManager.findFragmentByTag("ratingFragmentKey") != null)
    }

    @Test
    fun sendingAMessageOfflineShowsTheChatError() {
        driverOnTheWay()
        StandIns.control("chat", """{"text":"Estou chegando","code":999}""")
        StandIns.waitFor(10) { home.supportFragmentManager.findFragmentByTag("ReceiveMessageDialogFragmentKey")?.view != null }
        home.supportFragmentManager.findFragmentByTag("ReceiveMessageDialogFragmentKey")!!.view!!.findViewById<View>(R.id.btn_other_answer).performClick()
        StandIns.waitFor { (home.supportFragmentManager.findFragmentByTag("SendMessageDialogFragmentKey") as SendMessageDialogFragment?)?.view != null }
        val send = home.supportFragmentManager.findFragmentByTag("SendMessageDialogFragmentKey")!!.view!!
        // The network is dropped only after the send dialog is open, so only the send attempt sees
        // no connection.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager)
                .setActiveNetworkInfo(null)

        send.findViewById<View>(R.id.btn_send_message).performClick()

        StandIns.waitFor { home.supportFragmentManager.findFragmentByTag("ErrorSendMessageDialogFragmentKey")?.view != null }
        assertEquals(home.getString(R.string.error_send_message), home.supportFragmentManager.findFragmentByTag("ErrorSendMessageDialogFragmentKey")!!
                .view!!.findViewById<TextView>(R.id.label_error_message).text.toString())
    }

    @Test
    fun skippingTheRatingTellsTheServer() {
        val rating = finishRide().view!!

        // Dismissing must close the rating, return to the request panel and leave the server with
        // a null race.
        rating.findViewById<View>(R.id.btn_dismiss_rating).performClick()

        StandIns.waitFor { panel() is RequestTaxiFragment && home.supportFragmentManager.findFragmentByTag("ratingFragmentKey") == null }
        assertTrue(StandIns.control("state").replace(" ", "").contains("\"race\":null"))
    }
}
