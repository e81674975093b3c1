/*
 * Checks the banner, alert and loading dialogs against a LoginActivity. JUnit builds a new test
 * instance, and so a new activity, for each test. banner drains the main looper before looking up
 * the tag, so pending shows and dismissals are applied first. Timed banners are driven by
 * advancing the main looper's clock. Alert buttons are checked through a throwaway EventBus
 * subscriber.
 */
package br.gov.sp.prodam.taxi.passenger

import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import br.gov.sp.prodam.taxi.passenger.activity.LoginActivity
import br.gov.sp.prodam.taxi.passenger.event.MessageEvent
import br.gov.sp.prodam.taxi.passenger.event.TaxiRioAlertEvent
import br.gov.sp.prodam.taxi.passenger.extension.hideLoading
import br.gov.sp.prodam.taxi.passenger.extension.showDialogError
import br.gov.sp.prodam.taxi.passenger.extension.showDialogSuccess
import br.gov.sp.prodam.taxi.passenger.extension.showDialogWarning
import br.gov.sp.prodam.taxi.passenger.extension.showLoading
import br.gov.sp.prodam.taxi.passenger.fragment.LoadingDialog
import br.gov.sp.prodam.taxi.passenger.fragment.TaxiRioAlert
import br.gov.sp.prodam.taxi.passenger.fragment.TaxiRioDialog
import com.daimajia.numberprogressbar.NumberProgressBar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DialogsTest : AppTest() {
    /**
     * A field initialiser, so each test method starts with a freshly set-up activity.
     */
    private val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private val fragments = activity.supportFragmentManager

    private fun banner(): TaxiRioDialog? {
        // Show and dismiss calls take effect through the main looper, so it is drained before the
        // tag lookup.
        ShadowLooper.idleMainLooper()
        return fragments.findFragmentByTag("TaxiRioDialogKey") as TaxiRioDialog?
    }

    private fun color(id: Int) = ContextCompat.getColor(activity, id)

    @Test
    fun eachBannerTypeHasItsColoursAndIconAndMessageEventDClosesIt() {
        // Each Triple pairs a show call with its expected background colour and icon.
        // showDialogError is a top-level function, while the other two are activity extensions.
        val cases = listOf(
                Triple<() -> Unit, Int, Int>({ activity.showDialogSuccess(fragments, "Tudo certo") }, R.color.backgroundSuccess, R.drawable.check_circle_outline),
                Triple({ activity.showDialogWarning(fragments, "Atenção") }, R.color.backgroundWarning, R.drawable.alert_circle_outline),
                Triple({ showDialogError(fragments, "Falhou") }, R.color.backgroundError, R.drawable.alert_circle_outline))
        // Maps each background colour to the text colour the banner must use with it.
        val text = mapOf(R.color.backgroundSuccess to R.color.backgroundTextSuccess, R.color.backgroundWarning to R.color.backgroundTextWarning,
                R.color.backgroundError to R.color.backgroundTextError)
        for ((show, background, icon) in cases) {
            show()
            val view = banner()!!.view!!
            assertEquals(color(background), (view.findViewById<View>(R.id.background_dialog).background as ColorDrawable).color)
            assertEquals(color(text.getValue(background)), view.findViewById<TextView>(R.id.text_dialog).currentTextColor)
            // Robolectric's drawable shadow records which resource the icon background was created
            // from.
            assertEquals(icon, shadowOf(view.findViewById<View>(R.id.image_dialog).background).createdFromResId)

            // Posting a MessageEvent with 'D' must remove the banner, so every case starts without
            // one.
            EventBus.getDefault().post(MessageEvent("", 'D'))
            assertNull(banner())
        }
    }

    @Test
    fun aBannerWithATimeoutClosesItselfAndItsBarCountsTheSeconds() {
        // With a bar and 3 seconds, the bar's max is 3 and it starts at 1. After 1 s it reads 2
        // and the banner is still up. After 2 s more it reads 3 and the banner is gone.
        showDialogError(fragments, "Sem conexão", true, true, 3)
        val bar = banner()!!.view!!.findViewById<NumberProgressBar>(R.id.number_progress_bar_dialog)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(3, bar.max)
        assertEquals(1, bar.progress)

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(2, bar.progress)
        assertNotNull(banner())
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(3, bar.progress)
        assertNull(banner())
    }

    @Test
    fun aBannerWithATimeoutAndNoBarClosesItselfToo() {
        // No bar is drawn here. Each banner() poll drains the looper, so the one-second close is
        // seen within the wait.
        activity.showDialogSuccess(fragments, "Corrida cancelada", true, false, 1)
        assertNotNull(banner())

        StandIns.waitFor(5) { banner() == null }
    }

    @Test
    fun alertButtonsTellTheScreenThatOpenedIt() {
        val heard = mutableListOf<String>()
        // An anonymous subscriber stands for the screen. It is unregistered in finally so a failed
        // assertion does not leave it on the bus for later tests.
        val screen = object {
            @Subscribe fun on(event: TaxiRioAlertEvent) { heard += event.message }
        }
        val alert = TaxiRioAlert().apply { title = "Cancelar"; msg = "Tem certeza?"; type = "buttons_yes_no" }
        alert.show(fragments, "TaxiRioDialogAlertKey")
        ShadowLooper.idleMainLooper()
        val view = alert.view!!
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.buttons_yes_no).visibility)

        EventBus.getDefault().register(screen)
        try {
            view.findViewById<Button>(R.id.buttons_yes).performClick()
            view.findViewById<Button>(R.id.buttons_no).performClick()
            // Yes and No leave the alert open while a subscriber is registered. OK then closes it
            // after the looper is drained.
            assertNotNull(fragments.findFragmentByTag("TaxiRioDialogAlertKey"))
            view.findViewById<Button>(R.id.buttons_ok).performClick()
            ShadowLooper.idleMainLooper()
        } finally {
            EventBus.getDefault().unregister(screen)
        }

        // Each button posts its own name, in tap order.
        assertEquals(listOf("button_yes", "button_no", "button_ok"), heard)
        assertNull(fragments.findFragmentByTag("TaxiRioDialogAlertKey"))
    }

    @Test
    fun withNoScreenListeningAnAlertButtonJustClosesIt() {
        // No subscriber is registered, so tapping No must close the alert by itself.
        val alert = TaxiRioAlert().apply { type = "buttons_yes_no" }
        alert.show(fragments, "TaxiRioDialogAlertKey")
        ShadowLooper.idleMainLooper()

        alert.view!!.findViewById<Button>(R.id.buttons_no).performClick()
        ShadowLooper.idleMainLooper()

        assertNull(fragments.findFragmentByTag("TaxiRioDialogAlertKey"))
    }

    @Test
    fun theLoadingDialogIsShownAndHiddenByItsCalls() {
        // showLoading adds a non-cancelable LoadingDialog under the tag taxiRioLoading, and
        // hideLoading removes it once the looper runs.
        showLoading(fragments)
        ShadowLooper.idleMainLooper()
        val loading = fragments.findFragmentByTag("taxiRioLoading") as LoadingDialog
        assertEquals(false, loading.isCancelable)
        assertNotNull(loading.view!!.findViewById<ProgressBar>(R.id.progress_bar))

        hideLoading(fragments)
        ShadowLooper.idleMainLooper()

        assertNull(fragments.findFragmentByTag("taxiRioLoading"))
    }
}
