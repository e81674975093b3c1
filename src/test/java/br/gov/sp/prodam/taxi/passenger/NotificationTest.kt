/*
 * Checks that NotificationService turns an incoming push message into a system notification whose
 * title and text match the message and whose tap opens HomeActivity.
 */
package br.gov.sp.prodam.taxi.passenger

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import br.gov.sp.prodam.taxi.passenger.activity.HomeActivity
import br.gov.sp.prodam.taxi.passenger.listener.NotificationService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest : AppTest() {

    @Test
    fun aPushMessageIsShownAndItsTapOpensHome() {
        // setupService creates the service and runs its onCreate, as the system would before
        // delivering a message.
        val service = Robolectric.setupService(NotificationService::class.java)

        service.onMessageReceived(RemoteMessage("Seu táxi chegou", "O motorista está a sua espera"))

        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification must be posted under id 100; if it is not, getNotification returns null
        // and the next line fails.
        val notification = shadowOf(manager).getNotification(100)
        assertEquals("Seu táxi chegou", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("O motorista está a sua espera", notification.extras.getString(Notification.EXTRA_TEXT))
        // savedIntent is the Intent held by the PendingIntent, so its component names the screen a
        // tap would open.
        assertEquals(HomeActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
