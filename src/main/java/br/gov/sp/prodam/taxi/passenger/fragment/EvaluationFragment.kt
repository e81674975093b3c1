/*
 * A full-screen, untitled dialog with two buttons. One opens the address in BuildConfig.WEB_SP_156
 * through an ACTION_VIEW intent, and the other only logs a message. Either way the dialog is
 * dismissed and then createViewWithoutRace is called with the activity's support fragment manager.
 * The style is set in onCreate, the window animation in onViewCreated, and the window flags and
 * size in onStart, once the dialog's window exists.
 */
package br.gov.sp.prodam.taxi.passenger.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button

import br.gov.sp.prodam.taxi.passenger.BuildConfig
import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.extension.createViewWithoutRace

class EvaluationFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run here, before the dialog is built, or it does not affect the dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.EvaluationDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_evaluation_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val window = dialog.window
        // The !! assumes the dialog already has a window at this point; if it has none, this
        // throws.
        window!!.attributes.windowAnimations = R.style.TaxiRioDialogAnimation

        getView()!!.findViewById<Button>(R.id.btn_cancel_rating).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                notRating()
            }
        })

        getView()!!.findViewById<Button>(R.id.btn_redirect_evaluation).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The intent starts before the dismissal. startActivity throws
                // ActivityNotFoundException if no app can open the address.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.WEB_SP_156))
                startActivity(intent)
                dialog.dismiss()
                createViewWithoutRace(activity.supportFragmentManager)
            }
        })

    }

    override fun onStart() {
        super.onStart()

        val window = dialog.window

        // Passing the flag as both value and mask turns on translucent status and leaves the other
        // window flags unchanged.
        window!!.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams
                .FLAG_TRANSLUCENT_STATUS)

        // This runs after super.onStart has shown the dialog, so the whole-screen size applies to
        // the live window.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

    }


    private fun notRating() {
        Log.e("TAXI.LOG", getString(R.string.success_not_rating))
        dialog.dismiss()
        createViewWithoutRace(activity.supportFragmentManager)
    }


}
