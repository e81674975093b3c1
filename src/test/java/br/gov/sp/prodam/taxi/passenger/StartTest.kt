package br.gov.sp.prodam.taxi.passenger

import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import br.gov.sp.prodam.taxi.passenger.activity.HomeActivity
import br.gov.sp.prodam.taxi.passenger.activity.LoginActivity
import br.gov.sp.prodam.taxi.passenger.model.User
import com.google.firebase.iid.FirebaseInstanceId
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    /**
     * Runs after every test, including those that never started servers; there the process list is
     * empty and only the app's connection is closed.
     */
    @After
    fun stopServers() = StandIns.stop()

    /** Launches the app as the launcher does, and returns the app's screens it opened. */
    private fun launch(): Pair<Activity, List<String>> {
        val context = RuntimeEnvironment.getApplication()
        // The launcher is resolved from the manifest's launch intent rather than named, so the
        // test follows whichever activity the manifest declares.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start and resume; it may finish itself and
        // start the next screen on its own, possibly only after a server reply.
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        val opened = mutableListOf<String>()
        // On each looper pass, every intent started so far is drained into opened until
        // nextStartedActivity gives null. The wait ends once one of them belongs to the app's
        // package; intents for other packages are collected but filtered out of the result.
        StandIns.waitFor {
            generateSequence { shadowOf(activity).nextStartedActivity }.mapNotNullTo(opened) { it.component?.className }
            opened.any { it.startsWith(context.packageName) }
        }
        return activity to opened.filter { it.startsWith(context.packageName) }
    }

    /**
     * The stale token "antigo" lets a test tell whether a fresh login replaced the stored user.
     */
    private fun storeUser(password: String) = Realm.getDefaultInstance().use { realm ->
        realm.executeTransaction { it.copyToRealmOrUpdate(User(login = "maria.silva@example.com", password = password, token = "antigo")) }
    }

    /**
     * copyFromRealm detaches the record so it stays readable after use closes the Realm; the
     * result is null when no user is stored.
     */
    private fun storedUser() = Realm.getDefaultInstance().use { it.where(User::class.java).findFirst()?.let(it::copyFromRealm) }

    @Test
    fun withNoStoredUserTheLauncherOpensLoginAndAsksForPermissions() {
        val (activity, opened) = launch()

        assertEquals(listOf(LoginActivity::class.java.name), opened)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun aStoredUserThatLogsInAgainOpensHomeStoredAgainWithItsPushToken() {
        StandIns.start()
        storeUser("senha1234")

        val (activity, opened) = launch()

        assertEquals(listOf(HomeActivity::class.java.name), opened)
        // The launcher finishes itself after handing off to Home, so Back cannot return to it.
        assertEquals(true, activity.isFinishing)
        val token = FirebaseInstanceId.getInstance().token!!
        // The push token is stored after login completes, so the test polls rather than reading it
        // at once.
        StandIns.waitFor { storedUser()!!.pushToken == token }
        assertNotEquals("antigo", storedUser()!!.token)
        assertEquals("senha1234", storedUser()!!.password)
        // The backend's stored state holds the push token, which shows the app sent it.
        assert(StandIns.control("state").contains(token))
    }

    @Test
    fun aStoredUserThatIsRefusedGoesToLogin() {
        StandIns.start()
        storeUser("senhaantiga")

        val (_, opened) = launch()

        assertEquals(listOf(LoginActivity::class.java.name), opened)
        // A refused login also deletes the stored user, so the next launch starts from login.
        assertEquals(null, storedUser())
    }

    @Test
    fun offlineAStoredUserGoesStraightToHome() {
        storeUser("senha1234")
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network stands for no connection; no servers are started here, so reaching
        // Home cannot depend on a login call.
        shadowOf(connectivity).setActiveNetworkInfo(null)

        val (_, opened) = launch()

        assertEquals(listOf(HomeActivity::class.java.name), opened)
    }
}
