/*
 * Shows a short status message in a dialog pinned to the top of the screen. The dialog does not
 * dim the screen, does not take focus, and cannot be dismissed with back or an outside tap. The
 * `type` field picks its colours and icon, and optional flags add an auto-dismiss timer, a
 * countdown progress bar and a close button. Callers set the public fields before the dialog is
 * shown, because `onCreateView` reads them only once. A `java.util.Timer` handles the timeout and
 * a `CountDownTimer` drives the bar; lifecycle callbacks cancel both.
 */
package br.gov.sp.prodam.taxi.passenger.fragment

import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.constants.ERROR
import br.gov.sp.prodam.taxi.passenger.constants.SUCCESS
import br.gov.sp.prodam.taxi.passenger.constants.WARNING

import com.daimajia.numberprogressbar.NumberProgressBar
import com.daimajia.numberprogressbar.OnProgressBarListener

import java.util.Timer
import java.util.TimerTask

class TaxiRioDialog : DialogFragment(), OnProgressBarListener  {
    /**
     * Copied from the dialog window in `onViewCreated`, changed, then assigned back so the changes
     * take effect.
     */
    private lateinit var attributes: WindowManager.LayoutParams
    /**
     * These options are read only in `onCreateView`, so changing them after the view exists has no
     * effect on the shown dialog.
     */
    var type: Char = SUCCESS
    var hasDismiss: Boolean = false
    var hasTimeout: Boolean = false
    /**
     * Used as seconds for the progress maximum and times 1000 for both timers; for example, 5
     * gives a 5000 ms delay and a maximum of 5.
     */
    var timerInSeconds: Long = 0
    var hasProgressBar: Boolean = false
    var msg: String = "Teste";
    var timer: Timer = Timer();
    private var frameRaceView: View? = null
    private var mCountDownTimer: CountDownTimer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomDialog)
    }


    /**
     * Resolves the colour resource ids through the fragment's context, and uses `backgroundRes` as
     * the icon view's background drawable.
     */
    private fun setBackgroundAndImage(view: View, backgroundColor: Int, backgroundRes: Int, textColor: Int, imageColor: Int = android.R.color.white) {
        var background = view.findViewById<LinearLayout>(R.id.background_dialog)
        var text = view.findViewById<TextView>(R.id.text_dialog)
        var image = view.findViewById<AppCompatImageView>(R.id.image_dialog)
        background.setBackgroundColor(ContextCompat.getColor(context, backgroundColor));
        text.setTextColor(ContextCompat.getColor(context, textColor))
        image.setBackgroundResource(backgroundRes)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        var view = inflater.inflate(R.layout.activity_taxi_rio_dialog, container, false)
        var text = view.findViewById<TextView>(R.id.text_dialog)
        var progressBar = view.findViewById<NumberProgressBar>(br.gov.sp.prefeitura.sptaxi.passenger.R.id.number_progress_bar_dialog)
        var close = view.findViewById<ImageButton>(R.id.close_dialog)
        text.text = msg
        // A `type` that matches none of the branches keeps the layout's own colours and icon.
        when(type) {
            WARNING -> {
                setBackgroundAndImage(view,R.color.backgroundWarning,  R.drawable.alert_circle_outline, R.color.backgroundTextWarning, R.color.backgroundTextWarning)
            }
            ERROR -> {
                setBackgroundAndImage(view,R.color.backgroundError,  R.drawable.alert_circle_outline, R.color.backgroundTextError)
            }
            SUCCESS -> {
                setBackgroundAndImage(view,R.color.backgroundSuccess,  R.drawable.check_circle_outline, R.color.backgroundTextSuccess)
            }
        }
        if(hasTimeout) {
            // `TimerTask.run` executes on the Timer's background thread, so the dismissal is
            // posted to the UI thread; if the fragment has no activity by then, nothing is
            // dismissed.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Dismissed on the main thread, as fragment changes must be.
                    activity?.runOnUiThread { this@TaxiRioDialog.dismiss() }
                    this.cancel()
                }
            }, timerInSeconds * 1000)
        }
        if(hasProgressBar) {
            progressBar.visibility = View.VISIBLE
            progressBar.setOnProgressBarListener(this);
            // The maximum equals the seconds so that each one-second tick adds one step; for
            // example, 10 seconds gives a maximum of 10.
            progressBar.max = timerInSeconds.toInt();
            mCountDownTimer = object : CountDownTimer(timerInSeconds * 1000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    progressBar.incrementProgressBy(1);
                }

                override fun onFinish() {
                    // Forces the bar to full at the end, however many ticks actually arrived.
                    progressBar.progress = timerInSeconds.toInt()
                    // Dismisses only while the dialog is shown; the state-loss variant avoids an
                    // exception if the activity has already saved its state.
                    if (hasTimeout && isVisible) {
                        this@TaxiRioDialog.dismissAllowingStateLoss()
                        this.cancel()
                    }
                }
            }
            mCountDownTimer?.start();
        }
        if(hasDismiss) {
            close.visibility = View.VISIBLE
            close.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    this@TaxiRioDialog.dismiss()
                }
            })
        }
        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back presses and outside taps are ignored, so only the close button or a timer closes
        // the dialog.
        setCancelable(false)
        frameRaceView = activity.findViewById<FrameLayout>(R.id.frame_race_top)

        val window = dialog.window
        // A non-focusable window leaves key input with the activity underneath.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

        attributes = window.attributes
        attributes.dimAmount = 0.0f
        attributes.gravity = Gravity.TOP

        attributes.windowAnimations = R.style.DialogAnimation

        // With top gravity, `y` offsets the dialog down by the height of the activity's top frame,
        // or by the default action bar height when that frame is absent.
        if (frameRaceView != null) {
            attributes.y = frameRaceView!!.height
        } else {
            attributes.y = context.resources.getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material)
        }

        window.attributes = attributes


    }

    /**
     * Called by the progress bar as its value changes; when it reaches the maximum, the progress
     * is set once more.
     */
    override fun onProgressChange(current: Int, max: Int) {
        if(current == max) {
            val progressBar = view!!.findViewById<NumberProgressBar>(R.id.number_progress_bar_dialog)
            progressBar.progress = 100
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancels the Timer so a pending timeout does not dismiss the dialog while it is out of
        // the foreground.
        timer.cancel();
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the countdown so its callbacks no longer update a destroyed view.
        mCountDownTimer?.cancel()
    }

    override fun onStop() {
        super.onStop()
        timer.cancel();
    }
}
