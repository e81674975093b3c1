/*
 * Shows a full-screen dialog where the passenger either calls the driver or picks a preset message
 * or types one, then publishes it over MQTT to the current race's chat topic. onCreate picks the
 * theme from isAnswer, and onCreateView wires the call and close buttons. onViewCreated fills the
 * radio group from MessageEnum and wires the text field and send button. The radio group and the
 * text field are shared state: the send handler reads the checked id and the typed text together,
 * and the focus and click handlers keep the two consistent.
 */
package br.gov.sp.prodam.taxi.passenger.fragment.message

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.constants.MQTT_QOS
import br.gov.sp.prodam.taxi.passenger.constants.SHOW_PAGE_ERROR_SEND_MESSAGE
import br.gov.sp.prodam.taxi.passenger.enums.MessageEnum
import br.gov.sp.prodam.taxi.passenger.event.ReceiveMessageEvent
import br.gov.sp.prodam.taxi.passenger.extension.isNetworkConnected
import br.gov.sp.prodam.taxi.passenger.extension.formatPhoneNumber
import br.gov.sp.prodam.taxi.passenger.extension.requestPermissionCallPhone
import br.gov.sp.prodam.taxi.passenger.extension.findRace
import br.gov.sp.prodam.taxi.passenger.model.SendDataMqtt
import br.gov.sp.prodam.taxi.passenger.mqtt.PahoMqttClient

import com.fasterxml.jackson.databind.ObjectMapper

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

class SendMessageDialogFragment : DialogFragment() {
    //used to style the dialog -> true: incoming message, false: user wants to send message
    var isAnswer = false

    /**
     * isAnswer is read only here and in onCreateView, so it must be set before the fragment is
     * created; changing it afterwards does not restyle the dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(isAnswer) {
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ThemeBlackDialogFragment)
        } else {
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragment)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_send_message_dialog, container, false)
        // This relies on DialogFragment having built its dialog before onCreateView runs.
        dialog.window.attributes.windowAnimations = R.style.TaxiRioDialogAnimation

        if(isAnswer) {
            val labelMessage = view.findViewById<TextView>(R.id.label_message)
            labelMessage.text = activity.getString(R.string.anwser_driver)
        }

        view.findViewById<Button>(R.id.btn_call_driver).setOnClickListener {
            // With CALL_PHONE granted, the current race's driver number is formatted and dialed at
            // once. Otherwise only the permission request is made, so the user has to tap again
            // after granting it.
            if (ContextCompat.checkSelfPermission(context,Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                val race = findRace()
                val number = formatPhoneNumber(race.driver.phoneNumber)

                val callIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$number"))
                startActivity(callIntent)
            } else {
                requestPermissionCallPhone(activity)
            }
        }

        // The close icon and the close_dialog_message layout both dismiss the dialog through the
        // same method.
        view.findViewById<ImageButton>(R.id.btn_close_dialog_message).onClick {
            closeDialogMessage()
        }

        view.findViewById<LinearLayout>(R.id.close_dialog_message).onClick {
            closeDialogMessage()
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The buttons are added before the focus and send handlers are wired, and both handlers
        // look the buttons up by their MessageEnum ids.
        populateRadioGroup(view)

        val editMessage = view.findViewById<EditText>(R.id.edit_message)
        // Focusing the text field clears the group, then checks the WRITE_A_MESSAGE button and runs
        // the same click handling, so typed text always goes with that option.
        editMessage.onFocusChangeListener = View.OnFocusChangeListener { localView, hasFocus ->
            if (hasFocus) {
                view.findViewById<RadioGroup>(R.id.radio_group).clearCheck()
                this.getRadioButtons().forEach { button ->
                    if(button.id == MessageEnum.WRITE_A_MESSAGE.id) {
                        button.isChecked = true
                        onRadioButtonClicked(button)
                    }
                }
            }
        }

        view.findViewById<Button>(R.id.btn_send_message).onClick {
            Log.i("TAXI.LOG", "btn_send_message")
            if(isNetworkConnected(activity)) {
                try {
                    val race = findRace()
                    val radioGroup = this@SendMessageDialogFragment.view.findViewById<RadioGroup>(R.id.radio_group)
                    val selectedId = radioGroup.checkedRadioButtonId
                    val message = this@SendMessageDialogFragment.view.findViewById<EditText>(R.id.edit_message).text.toString()

                    // A message is sent only when a preset is checked, or when WRITE_A_MESSAGE is
                    // checked and text was typed. checkedRadioButtonId is -1 when nothing is
                    // checked. For example, WRITE_A_MESSAGE with an empty field sends nothing and
                    // leaves the dialog open.
                    if ((selectedId != -1 && selectedId != MessageEnum.WRITE_A_MESSAGE.id)
                            || (selectedId == MessageEnum.WRITE_A_MESSAGE.id && message != "")) {
                        // The checked id is the MessageEnum id assigned in populateRadioGroup, so
                        // it travels as the message code. The text is empty for presets because
                        // choosing one clears the field.
                        val sendData = SendDataMqtt(selectedId, message)
                        val jsonMessage = ObjectMapper().writeValueAsString(sendData)
                        Log.i("TAXI.LOG", "Send Message: $jsonMessage")
                        PahoMqttClient.instance.publishMessageMqttClient(jsonMessage, MQTT_QOS, race.chatData.getWriteTopic())

                        // The dialog is dismissed only when publishing returns without throwing;
                        // on an exception the error is logged and the dialog stays open for
                        // another try.
                        closeDialogMessage()
                    }

                } catch (e : Exception) {
                    Log.e("TAXI.LOG", "MQTT ERROR - ${e.message}", e)
                }
            } else {
                // Without a network the dialog closes first, then a ReceiveMessageEvent carrying
                // the error code is posted so that an EventBus subscriber can show the error page.
                closeDialogMessage()
                //pass a receive message event to show no internet
                EventBus.getDefault().post(ReceiveMessageEvent(SHOW_PAGE_ERROR_SEND_MESSAGE))
            }
        }
    }

    private fun closeDialogMessage() {
        this.dismiss()
    }

    /**
     * Returns only the RadioButton children of the group, in layout order, and skips any other
     * child views.
     */
    private fun getRadioButtons(): java.util.ArrayList<RadioButton> {
        val radioGroup = view.findViewById<RadioGroup>(R.id.radio_group)
        val count = radioGroup.childCount
        val arrayList = java.util.ArrayList<RadioButton>()

        for (index in 0 until count) {
            val radioButton = radioGroup.getChildAt(index)

            if (radioButton is RadioButton) {
                arrayList.add(radioButton)
            }
        }
        return arrayList
    }

    /**
     * For ids 1 to 7, a checked preset clears and unfocuses the text field and hides the keyboard.
     * WRITE_A_MESSAGE only returns its id when checked. Any other id clears the field whether or
     * not it is checked. The result is the button id, or 0 when a listed button is unchecked.
     */
    private fun onRadioButtonClicked(view: View?): Int {
        val radioButton = view as RadioButton
        val isChecked = radioButton.isChecked
        val id = radioButton.id

        when (id) {
            1, 2, 3, 4, 5, 6, 7 -> if (isChecked) {
                val message = this.view.findViewById<EditText>(R.id.edit_message)
                message.text.clear()
                this.view.findViewById<EditText>(R.id.edit_message).clearFocus()
                hideKeyboard()
                return radioButton.id
            }
            MessageEnum.WRITE_A_MESSAGE.id -> if (isChecked) {
                return radioButton.id
            }
            else -> {
                val message = this.view.findViewById<EditText>(R.id.edit_message)
                message.text.clear()
                this.view.findViewById<EditText>(R.id.edit_message).clearFocus()
                hideKeyboard()
                return radioButton.id
            }
        }
        return 0
    }

    private fun populateRadioGroup(view : View) {
        for (messageEnum in MessageEnum.values()) {
            // Each passenger-side value except OK_GOT_IT becomes a button whose view id is the
            // enum id, so checkedRadioButtonId maps straight back to a MessageEnum.
            if(MessageEnum.OK_GOT_IT != messageEnum && messageEnum.isPassenger) {
                val newRadioButton = RadioButton(context)
                newRadioButton.text = messageEnum.message
                newRadioButton.id = messageEnum.id
                newRadioButton.onClick {
                    onRadioButtonClicked(newRadioButton)
                }

                val group = view.findViewById<RadioGroup>(R.id.radio_group)
                group.addView(newRadioButton)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val window = dialog.window

        // This runs on every start, so the window is forced to cover the whole screen with a
        // translucent status bar each time it becomes visible.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        try{
              // The dialog is shown only when the manager holds no fragment under the same tag, so
              // repeated calls do not stack dialogs. An IllegalStateException from the fragment
              // transaction, such as one raised after state was saved, is logged and swallowed.
              if (!(manager != null && manager.findFragmentByTag(tag) != null)) {
                  super.show(manager, tag)
              }
        } catch (e : IllegalStateException) {
            Log.e("TAXI.LOG", "Error dismissing")
        }
    }

    private fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // view!! needs the fragment view to exist. This method is called only from click and focus
        // handlers, which run while that view is attached.
        imm.hideSoftInputFromWindow(view!!.windowToken, 0)
    }
}
