/*
 * Shows a full-screen, title-less error dialog whose message depends on isErrorSendMessage, with a
 * button that phones the current ride's driver and a label that dismisses it. Callers must set
 * isErrorSendMessage before the view is created, because onCreateView reads it only once. The call
 * button places the call at once when phone permission is already granted; otherwise it only asks
 * for permission, so the user has to tap again afterwards.
 */
package br.gov.sp.prodam.taxi.passenger.fragment.message

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.extension.findRace
import br.gov.sp.prodam.taxi.passenger.extension.formatPhoneNumber
import br.gov.sp.prodam.taxi.passenger.extension.requestPermissionCallPhone

class ErrorMessageDialogFragment : DialogFragment() {

    /**
     * Read only in onCreateView: true shows the send-message error text, false the generic server
     * error text. Changing it after the view exists has no effect.
     */
    var isErrorSendMessage: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragment)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_error_message_dialog, container, false)

        // Sets the dialog window's animation style through its layout attributes; the !! throws if
        // the dialog has no window.
        val window = dialog.window
        val lp = window!!.attributes
        lp.windowAnimations = R.style.TaxiRioDialogAnimation

        if (isErrorSendMessage) {
            val labelErrorMessage = view.findViewById<TextView>(R.id.label_error_message)
            labelErrorMessage.text = getString(R.string.error_send_message)
        } else {
            val labelErrorMessage = view.findViewById<TextView>(R.id.label_error_message)
            labelErrorMessage.text = getString(R.string.error_server)
        }

        val btnCallDriverErrorSendMessage = view.findViewById<Button>(R.id.btn_call_driver_error_send_message)

        btnCallDriverErrorSendMessage
                .setOnClickListener(View.OnClickListener {
                    // ACTION_CALL dials without user confirmation and needs CALL_PHONE, so the
                    // permission is checked before the intent is built.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        val currentRace = findRace()
                        // The driver number of the ride returned by findRace is passed through
                        // formatPhoneNumber and given the tel: scheme, so Uri.parse yields a
                        // dialable URI.
                        val phoneTelNumber = "tel:" + formatPhoneNumber(currentRace.driver.phoneNumber)
                        val dialIntent = Intent(Intent.ACTION_CALL, Uri.parse(phoneTelNumber))
                        startActivity(dialIntent)
                    } else {
                        // No call is placed on this tap; the request result is handled elsewhere.
                        requestPermissionCallPhone(activity)
                    }
                })

        val labelCloseErrorSendMessageDialog = view.findViewById<TextView>(R.id.label_close_dialog_error_send_message)
        labelCloseErrorSendMessageDialog.setOnClickListener(View.OnClickListener {
            dismiss()
        })
        return view
    }

    override fun onStart() {
        super.onStart()
        // onStart runs after the dialog exists, so its window can be resized here.
        val window = dialog.window!!
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // Replaces the default wrap-content dialog size so the dialog covers the whole screen.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }
}
