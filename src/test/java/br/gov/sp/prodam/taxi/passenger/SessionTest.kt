/*
 * Checks session handling in NetworkService and TaxiRioCallback. It covers the events sent when
 * offline, storing a token the server renews, the 401 path that first logs in again and then logs
 * out to LoginActivity, and hiding the loading dialog when a call fails. Requests go through
 * savePushToken on AboutMeInterface, and Responses records each status code after the shared
 * callback has handled it. storedUser and setStoredUser read and change the User in Realm to set
 * up each case.
 */
package br.gov.sp.prodam.taxi.passenger

import android.content.Context
import android.net.ConnectivityManager
import br.gov.sp.prodam.taxi.passenger.activity.HomeActivity
import br.gov.sp.prodam.taxi.passenger.activity.LoginActivity
import br.gov.sp.prodam.taxi.passenger.event.DiscountEvent
import br.gov.sp.prodam.taxi.passenger.event.MessageEvent
import br.gov.sp.prodam.taxi.passenger.extension.webSocket
import br.gov.sp.prodam.taxi.passenger.model.User
import br.gov.sp.prodam.taxi.passenger.rest.AboutMeInterface
import br.gov.sp.prodam.taxi.passenger.rest.TaxiRioCallback
import br.gov.sp.prodam.taxi.passenger.services.NetworkService
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class SessionTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopServers() = StandIns.stop()

    /**
     * Returns a detached copy, or null once the stored user has been deleted.
     */
    private fun storedUser() = Realm.getDefaultInstance().use { it.where(User::class.java).findFirst()?.let(it::copyFromRealm) }

    /**
     * Changes to the stored User must run inside a transaction; the !! requires a stored user to
     * exist.
     */
    private fun setStoredUser(change: User.() -> Unit) = Realm.getDefaultInstance().use { realm ->
        realm.executeTransaction { realm.where(User::class.java).findFirst()!!.change() }
    }

    /** Home with its WebSocket open, as the logged-in passenger leaves it. */
    private fun openHomeConnected(): HomeActivity {
        val home = StandIns.openHome(null).first
        // The test waits until the server counts one socket, so it starts with the WebSocket open
        // that assertLoggedOut later expects to be gone.
        StandIns.waitFor { StandIns.control("state").replace(" ", "").contains("\"sockets\":1") }
        return home
    }

    /** Sends the push token as the app does, through NetworkService and the shared callback. */
    private fun savePushToken(home: HomeActivity, callback: TaxiRioCallback<Any>): Call<Any> {
        // The !! relies on a network being present, since createService returns null when offline.
        val call = NetworkService(home).createService(AboutMeInterface::class.java)!!.savePushToken("token-de-teste")
        call.enqueue(callback)
        return call
    }

    /**
     * super.onResponse runs before the code is recorded, so by the time a test sees a code, the
     * shared renewal, re-login or logout handling for it has already run.
     */
    private class Responses : TaxiRioCallback<Any>() {
        val codes = mutableListOf<Int>()
        override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
            super.onResponse(call, response)
            codes += response!!.code()
        }
    }

    @Test
    fun offlineNetworkServiceTellsTheScreensAndGivesNoService() {
        val events = mutableListOf<Any>()
        // EventBus finds the two handlers through @Subscribe and records every MessageEvent and
        // DiscountEvent posted while it is registered.
        val listener = object {
            @Subscribe fun on(event: MessageEvent) { events += event }
            @Subscribe fun on(event: DiscountEvent) { events += event }
        }
        EventBus.getDefault().register(listener)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

        // The finally unregisters the listener even when the assertion fails, so it stops
        // collecting events once the check is done.
        try {
            assertNull(NetworkService(activity).createService(AboutMeInterface::class.java))
        } finally {
            EventBus.getDefault().unregister(listener)
        }
        // The order matters: first a DiscountEvent with id 1, then a MessageEvent carrying
        // no_internet_connection with type 'E'.
        assertEquals(1, (events[0] as DiscountEvent).id)
        assertEquals(app.getString(R.string.no_internet_connection), (events[1] as MessageEvent).msg)
        assertEquals('E', (events[1] as MessageEvent).type)
    }

    @Test
    fun aRenewedTokenFromTheServerIsStored() {
        // The server is started with a token TTL of 4 and the call is made 2200 ms after opening
        // home; it must then answer 200 and the stored token must differ from the first.
        StandIns.start("--token-ttl", "4")
        StandIns.storeLoggedInUser()
        val first = storedUser()!!.token
        val home = openHomeConnected()
        Thread.sleep(2200)

        val callback = Responses()
        savePushToken(home, callback)
        StandIns.waitFor { callback.codes.isNotEmpty() }

        assertEquals(listOf(200), callback.codes)
        assertNotEquals(first, storedUser()!!.token)
        assertTrue(StandIns.control("state").contains("token-de-teste"))
    }

    @Test
    fun aFirstRefusedTokenLogsInAgainAndASecondLogsOutToTheLoginScreen() {
        val home = openHomeConnected()
        // An unknown token must bring a 401 and a new stored token without LoginActivity starting.
        setStoredUser { token = "desconhecido" }

        val callback = Responses()
        val call = savePushToken(home, callback)
        StandIns.waitFor { callback.codes.isNotEmpty() && storedUser()!!.token != "desconhecido" }
        assertEquals(listOf(401), callback.codes)
        assertTrue(generateSequence { shadowOf(home).nextStartedActivity }.none { it.component?.className == LoginActivity::class.java.name })

        // A Retrofit Call runs only once, so clone sends the same request again; a second 401 must
        // log the passenger out.
        call.clone().enqueue(callback)
        StandIns.waitFor { callback.codes.size == 2 }

        assertEquals(listOf(401, 401), callback.codes)
        assertLoggedOut(home)
    }

    @Test
    fun aRefusedLoginAgainLogsOutToTheLoginScreen() {
        val home = openHomeConnected()
        // With both the token and the password wrong, the re-login fails as well, and the stored
        // user must be deleted.
        setStoredUser { token = "desconhecido"; password = "senhaantiga" }

        savePushToken(home, Responses())

        StandIns.waitFor { storedUser() == null }
        assertLoggedOut(home)
    }

    @Test
    fun aFailedCallWithNoStoredUserHidesTheLoading() {
        // StandIns is not started in this test, so the call fails.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        NetworkService(activity).createService(AboutMeInterface::class.java)!!.savePushToken("token-de-teste")
                .enqueue(object : TaxiRioCallback<Any>(activity.supportFragmentManager) {})
        activity.supportFragmentManager.executePendingTransactions()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("taxiRioLoading"))

        // After the failure the loading dialog must be removed.
        StandIns.waitFor { activity.supportFragmentManager.findFragmentByTag("taxiRioLoading") == null }
    }

    /**
     * A logout must delete the stored user, clear webSocket and start LoginActivity exactly once
     * with SCREEN_ERROR set to true.
     */
    private fun assertLoggedOut(home: HomeActivity) {
        assertNull(storedUser())
        assertNull(webSocket)
        val login = generateSequence { shadowOf(home).nextStartedActivity }.single { it.component?.className == LoginActivity::class.java.name }
        assertEquals(true, login.getBooleanExtra("SCREEN_ERROR", false))
    }
}
