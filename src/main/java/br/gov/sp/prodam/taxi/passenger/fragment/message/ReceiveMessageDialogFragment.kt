/*
 * Shows a message from the driver of the current ride and lets the passenger reply over MQTT. When
 * created, it closes any open send-message dialog. The displayed text comes first from
 * sendDataMqtt and is then overridden by a String argument stored under the MQTT key. If the text
 * equals the OK_GOT_IT message, the reply buttons are hidden and only the close button remains.
 * "Ok got it" publishes a JSON acknowledgement to the ride's write topic and dismisses the dialog,
 * while "other answer" swaps this dialog for a SendMessageDialogFragment in answer mode.
 */
package br.gov.sp.prodam.taxi.passenger.fragment.message

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView

import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.constants.MQTT
import br.gov.sp.prodam.taxi.passenger.constants.MQTT_QOS
import br.gov.sp.prodam.taxi.passenger.constants.SEND_MESSAGE_DIALOG_FRAGMENT_KEY
import br.gov.sp.prodam.taxi.passenger.enums.MessageEnum
import br.gov.sp.prodam.taxi.passenger.extension.closeReceiveMessageDialogFragment
import br.gov.sp.prodam.taxi.passenger.extension.closeSendMessageDialogFragment
import br.gov.sp.prodam.taxi.passenger.extension.findRace
import br.gov.sp.prodam.taxi.passenger.model.SendDataMqtt
import br.gov.sp.prodam.taxi.passenger.mqtt.PahoMqttClient

import com.fasterxml.jackson.databind.ObjectMapper

class ReceiveMessageDialogFragment : DialogFragment() {

    /**
     * Callers may replace this before the view is created; the default instance supplies the
     * initial message text.
     */
    var sendDataMqtt: SendDataMqtt = SendDataMqtt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.TaxiRioDialogTheme)
        // Closes any send-message dialog so it and this one are not shown together.
        closeSendMessageDialogFragment(fragmentManager)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_receive_message, container, false)

        // This block runs before the arguments block, so an MQTT argument overrides the text set
        // here.
        sendDataMqtt.let {
            var currentRace = findRace()
            val idPassengerName = view.findViewById<TextView>(R.id.id_passenger_name)
            idPassengerName.text = currentRace.driver.displayName

            val idMessage = view.findViewById<TextView>(R.id.id_message)
            idMessage.text = it.messageText

            // An incoming acknowledgement gets no reply options: both reply buttons are hidden and
            // only the close button is shown.
            if (it.messageText == MessageEnum.OK_GOT_IT.message) {
                val btnOkGotIt = view.findViewById<Button>(R.id.btn_ok_got_it)
                btnOkGotIt.visibility = View.GONE
                val btnOtherAnswer = view.findViewById<Button>(R.id.btn_other_answer)
                btnOtherAnswer.visibility = View.GONE
                val btnCloseDialogMessage = view.findViewById<Button>(R.id.btn_close_dialog_message)
                btnCloseDialogMessage.visibility = View.VISIBLE
            } else {
                val btnOkGotIt = view.findViewById<Button>(R.id.btn_ok_got_it)
                btnOkGotIt.visibility = View.VISIBLE
                val btnOtherAnswer = view.findViewById<Button>(R.id.btn_other_answer)
                btnOtherAnswer.visibility = View.VISIBLE
                val btnCloseDialogMessage = view.findViewById<Button>(R.id.btn_close_dialog_message)
                btnCloseDialogMessage.visibility = View.GONE
            }
        }

        arguments?.let { arguments ->

            val messageText = arguments.getSerializable(MQTT) as String
            messageText.let {
                val idMessage = view.findViewById<TextView>(R.id.id_message)
                idMessage.text = it

                // There is no else branch, so a text that is not an acknowledgement keeps the
                // button visibility set by the sendDataMqtt block above.
                if (it == MessageEnum.OK_GOT_IT.message) {
                    val btnOkGotIt = view.findViewById<Button>(R.id.btn_ok_got_it)
                    btnOkGotIt.visibility = View.GONE
                    val btnOtherAnswer = view.findViewById<Button>(R.id.btn_other_answer)
                    btnOtherAnswer.visibility = View.GONE
                    val btnCloseDialogMessage = view.findViewById<Button>(R.id.btn_close_dialog_message)
                    btnCloseDialogMessage.visibility = View.VISIBLE
                }
            }
        }

        val btnOkGotIt = view.findViewById<Button>(R.id.btn_ok_got_it)
        btnOkGotIt.setOnClickListener {
            try {
                val currentRace = findRace()
                // The reply carries OK_GOT_IT's id and text, and Jackson's ObjectMapper serializes
                // it to the JSON string that is published.
                val message = SendDataMqtt(MessageEnum.OK_GOT_IT.id, MessageEnum.OK_GOT_IT.message)
                val mapper = ObjectMapper()
                val messageJson = mapper.writeValueAsString(message)
                Log.i("TAXI.LOG", "Send Message: " + messageJson)
                // Publishes at MQTT_QOS on the write topic from the current ride's chat data.
                PahoMqttClient.instance.publishMessageMqttClient(messageJson, MQTT_QOS, currentRace.chatData.getWriteTopic())
                closeDialogMessage()
            } catch (ex: Exception) {
                // A failure is only logged. closeDialogMessage is skipped in that case, so the
                // dialog stays open and the user can try again.
                Log.e("TAXI.LOG", "MQTT ERROR - " + ex.message, ex)
            }
        }

        val btnSendOtherMessage = view.findViewById<Button>(R.id.btn_other_answer)

        btnSendOtherMessage.setOnClickListener {
            // Both dialogs are closed before the new one is shown, so only the send dialog remains
            // on screen.
            closeSendMessageDialogFragment(fragmentManager)
            closeReceiveMessageDialogFragment(fragmentManager)
            val dialog = SendMessageDialogFragment()
            // Must be set before show(), so the send dialog opens in answer mode.
            dialog.isAnswer = true
            dialog.show(fragmentManager, SEND_MESSAGE_DIALOG_FRAGMENT_KEY)
        }


        val btnCloseDialogMessage = view.findViewById<Button>(R.id.btn_close_dialog_message)
        btnCloseDialogMessage.setOnClickListener {
            closeDialogMessage()
        }

        return view
    }

    private fun closeDialogMessage() {
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Removes the title area. The window feature has to be requested before any content is set
        // on the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog.window
        val lp = window!!.attributes
        lp.windowAnimations = R.style.TaxiRioDialogAnimation
        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // Deliberately skips super so no state is saved.
    }
}
