package br.gov.sp.prodam.taxi.passenger

import android.support.v7.widget.AppCompatButton
import android.widget.EditText
import br.gov.sp.prodam.taxi.passenger.activity.HomeActivity
import br.gov.sp.prodam.taxi.passenger.activity.LoginActivity
import br.gov.sp.prodam.taxi.passenger.model.User
import com.google.firebase.iid.FirebaseInstanceId
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {

    @Before
    fun startServers() = StandIns.start()

    @After
    fun stopServers() = StandIns.stop()

    private fun login(email: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.editTextLogin).setText(email)
        activity.findViewById<EditText>(R.id.editTextPassword).setText(password)
        activity.findViewById<AppCompatButton>(R.id.btn_login).performClick()
        return activity
    }

    @Test
    fun aGoodPairLogsInStoresTheUserRegistersThePushTokenAndOpensHome() {
        val activity = login("maria.silva@example.com", "senha1234")

        StandIns.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val token = FirebaseInstanceId.getInstance().token!!
        StandIns.waitFor { StandIns.control("state").contains(token) }
        val user = Realm.getDefaultInstance().use { it.copyFromRealm(it.where(User::class.java).findFirst()!!) }
        assertEquals("maria.silva@example.com", user.login)
        assertTrue(user.token.isNotEmpty())
    }
}
