/*
 * Shows a non-cancelable alert dialog. Its title, message and layout variant come from public
 * fields that must be set before the view is built. The type picks which part becomes visible: the
 * number progress bar, an Ok button or Yes/No buttons. Button taps are posted as TaxiRioAlertEvent
 * on the default EventBus; when no subscriber exists, the dialog dismisses itself instead. Once
 * the view exists, a CountDownTimer advances the progress bar once per second over timerInSeconds
 * and is cancelled when the view is destroyed.
 */
package br.gov.sp.prodam.taxi.passenger.fragment

import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.constants.BUTTONS_YES_NO
import br.gov.sp.prodam.taxi.passenger.constants.BUTTON_NO
import br.gov.sp.prodam.taxi.passenger.constants.BUTTON_OK
import br.gov.sp.prodam.taxi.passenger.constants.BUTTON_YES
import br.gov.sp.prodam.taxi.passenger.constants.NUMBER_PROGRESS_BAR
import br.gov.sp.prodam.taxi.passenger.event.TaxiRioAlertEvent
import com.daimajia.numberprogressbar.NumberProgressBar
import com.daimajia.numberprogressbar.OnProgressBarListener
import org.greenrobot.eventbus.EventBus

class TaxiRioAlert : DialogFragment(), OnProgressBarListener {

    /**
     * Assigned in onCreateView and first used in onViewCreated, so it is only usable from view
     * creation on.
     */
    lateinit var progressBar: NumberProgressBar
    /**
     * Used only by the progress bar type: true makes the bar show its progress text.
     */
    var showNumberProgressBar = false
    var type: String = ""
    var title: String = ""
    var msg: String = ""
    /**
     * Length of the countdown in seconds, 60 by default; it also sets the step added on each tick.
     */
    var timerInSeconds: Long = 1 * 60
    private var countDownTimer: CountDownTimer? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
        // With isCancelable false, back presses and touches outside the dialog don't close it.
        isCancelable = false
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        // When a fragment is already attached under the same tag, a second show does nothing, so
        // repeated calls don't stack copies.
        if (manager == null || manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag)
        }
    }

    override fun dismiss() {
        // super.dismiss runs only while the dialog is attached to a fragment manager; otherwise
        // the call does nothing.
        if (fragmentManager != null) {
            super.dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view: View = inflater.inflate(R.layout.fragment_taxi_rio_alert, container, false)

        val titleText = view.findViewById<TextView>(R.id.text_alert_tittle)
        val text = view.findViewById<TextView>(R.id.text_alert)
        titleText.text = this.title
        text.text = this.msg
        progressBar = view.findViewById(R.id.number_progress_bar)


        val buttonsNo = view.findViewById<Button>(R.id.buttons_no)
        val buttonsYes = view.findViewById<Button>(R.id.buttons_yes)
        val buttonsOk = view.findViewById<Button>(R.id.buttons_ok)

        // Yes and No only post their event; these taps close the dialog themselves only when no
        // subscriber exists.
        buttonsNo.setOnClickListener { postTaxiRioAlertEvent(BUTTON_NO) }
        buttonsYes.setOnClickListener { postTaxiRioAlertEvent(BUTTON_YES) }
        buttonsOk.setOnClickListener {
            postTaxiRioAlertEvent(BUTTON_OK)
            dismiss()
        }


        // A type that matches none of the three branches leaves every optional part at its layout
        // visibility.
        when (this.type) {

            NUMBER_PROGRESS_BAR -> {
                view.findViewById<NumberProgressBar>(R.id.number_progress_bar).visibility = View.VISIBLE
                if (showNumberProgressBar) {
                    progressBar.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Visible)
                }
            }

            BUTTON_OK -> view.findViewById<RelativeLayout>(R.id.button_ok).visibility = View.VISIBLE

            BUTTONS_YES_NO -> view.findViewById<LinearLayout>(R.id.buttons_yes_no).setVisibility(View.VISIBLE)

        }
        return view

    }



    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar.setOnProgressBarListener(this)

        // increments progressBar
        countDownTimer = object : CountDownTimer(timerInSeconds * 1000, 1000) {
            val timerInMilliseconds = timerInSeconds * 1000
            // Ticks come every 1000 ms for timerInSeconds * 1000 ms, and the step uses integer
            // division. With the default 60 s, 60000 ms gives 100 / 60 = 1, so each tick adds 1,
            // the bar nears 60, and onFinish then sets 100.
            val incrementByTimer = 100 / (timerInMilliseconds / 1000)
            override fun onTick(millisUntilFinished: Long) {
                progressBar.incrementProgressBy(incrementByTimer.toInt())
            }

            // this method will be called when time finished
            override fun onFinish() {
                progressBar.progress = 100
            }

        }
        countDownTimer?.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops further ticks once the view, and with it the progress bar, is gone.
        countDownTimer?.cancel()
    }


    private fun postTaxiRioAlertEvent(message: String) {
        // With no subscriber the tap would have no effect, so the dialog closes instead.
        if (EventBus.getDefault().hasSubscriberForEvent(TaxiRioAlertEvent::class.java)) {
            EventBus.getDefault().post(TaxiRioAlertEvent(message))
        } else {
            dismiss()
        }
    }

    override fun onProgressChange(current: Int, max: Int) {

        // Called through the listener set in onViewCreated; when progress reaches max, it is set
        // to 100.
        if (current == max) {
            progressBar.progress = 100
        }

    }
}
