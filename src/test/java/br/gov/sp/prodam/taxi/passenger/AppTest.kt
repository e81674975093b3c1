package br.gov.sp.prodam.taxi.passenger

import com.cloudinary.android.MediaManager
import com.squareup.picasso.Picasso
import io.realm.Realm
import io.realm.RealmConfiguration
import org.greenrobot.eventbus.EventBus
import org.junit.After

/**
 * Robolectric runs every test in one process and makes a new Application for each, so what the
 * app keeps for the life of its process is ended after each test: the stored data, the WebSocket,
 * the event bus with the screens still subscribed to it, Picasso with its picture cache, and
 * Cloudinary's MediaManager, which may be initialised once per process.
 */
abstract class AppTest {

    @After
    fun endProcess() {
        br.gov.sp.prodam.taxi.passenger.extension.closeConnection()
        Realm.deleteRealm(RealmConfiguration.Builder().build())
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        MediaManager::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}
