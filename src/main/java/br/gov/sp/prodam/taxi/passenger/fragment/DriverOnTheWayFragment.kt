/*
 * Shows the race of a driver who is on the way: it clears the map, fills the screen from the
 * stored passenger in Realm, and posts driver and origin markers and a route over EventBus. The
 * cancel button opens a yes/no alert whose answer arrives in onTaxiRioAlertEvent. A yes answer
 * calls the cancel-race endpoint, and the HTTP result decides whether the stored race is removed,
 * the no-race view is shown or an error dialog appears. onReceiveMessageEvent shows incoming
 * messages and the error dialogs. Both handlers run only between onStart and onStop, and they
 * share the taxiRioAlert field with the click listener.
 */
package br.gov.sp.prodam.taxi.passenger.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.constants.ADD_MARKER_DRIVER
import br.gov.sp.prodam.taxi.passenger.constants.ADD_MARKER_PASSENGER
import br.gov.sp.prodam.taxi.passenger.constants.BUTTONS_YES_NO
import br.gov.sp.prodam.taxi.passenger.constants.BUTTON_NO
import br.gov.sp.prodam.taxi.passenger.constants.BUTTON_YES
import br.gov.sp.prodam.taxi.passenger.constants.CLEAR_MAP
import br.gov.sp.prodam.taxi.passenger.constants.DRAW_ROUTE
import br.gov.sp.prodam.taxi.passenger.constants.ERROR_SEND_MESSAGE_DIALOG_FRAGMENT_KEY
import br.gov.sp.prodam.taxi.passenger.constants.RECEIVE_MESSAGE_DIALOG_FRAGMENT_KEY
import br.gov.sp.prodam.taxi.passenger.constants.SEND_MESSAGE_DIALOG_FRAGMENT_KEY
import br.gov.sp.prodam.taxi.passenger.constants.SHOW_PAGE_ERROR
import br.gov.sp.prodam.taxi.passenger.constants.SHOW_PAGE_ERROR_SEND_MESSAGE
import br.gov.sp.prodam.taxi.passenger.constants.SHOW_PAGE_RECEIVE_MESSAGE
import br.gov.sp.prodam.taxi.passenger.constants.TAXI_RIO_DIALOG_ALERT
import br.gov.sp.prodam.taxi.passenger.constants.WITHOUT_RACE
import br.gov.sp.prodam.taxi.passenger.enums.MessageEnum
import br.gov.sp.prodam.taxi.passenger.event.MapsEvent
import br.gov.sp.prodam.taxi.passenger.event.ReceiveMessageEvent
import br.gov.sp.prodam.taxi.passenger.event.TaxiRioAlertEvent
import br.gov.sp.prodam.taxi.passenger.extension.closeDialog
import br.gov.sp.prodam.taxi.passenger.extension.closeSendMessageDialogFragment
import br.gov.sp.prodam.taxi.passenger.extension.createViewDriverOnTheWay
import br.gov.sp.prodam.taxi.passenger.extension.createViewWithoutRace
import br.gov.sp.prodam.taxi.passenger.extension.hasTaxiRioAlertVisible
import br.gov.sp.prodam.taxi.passenger.extension.loadDriverPicture
import br.gov.sp.prodam.taxi.passenger.extension.removeRace
import br.gov.sp.prodam.taxi.passenger.extension.showDialogError
import br.gov.sp.prodam.taxi.passenger.extension.snackSuccess
import br.gov.sp.prodam.taxi.passenger.fragment.message.ErrorMessageDialogFragment
import br.gov.sp.prodam.taxi.passenger.fragment.message.ReceiveMessageDialogFragment
import br.gov.sp.prodam.taxi.passenger.fragment.message.SendMessageDialogFragment
import br.gov.sp.prodam.taxi.passenger.model.Geolocation
import br.gov.sp.prodam.taxi.passenger.model.Passenger
import br.gov.sp.prodam.taxi.passenger.mqtt.PahoMqttClient
import br.gov.sp.prodam.taxi.passenger.rest.RacesInterface
import br.gov.sp.prodam.taxi.passenger.rest.TaxiRioCallback
import br.gov.sp.prodam.taxi.passenger.services.NetworkService

import com.google.android.gms.maps.model.LatLng

import io.realm.Realm

import java.net.HttpURLConnection

import jp.wasabeef.picasso.transformations.CropSquareTransformation

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import retrofit2.Call
import retrofit2.Response

class DriverOnTheWayFragment : Fragment() {

    /**
     * Each cancel click replaces this field with a new alert, so the handlers below dismiss or
     * inspect the alert shown most recently.
     */
    var taxiRioAlert = TaxiRioAlert()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onCreate runs before onViewCreated, so the clear is posted before the markers and route
        // are posted there.
        EventBus.getDefault().post(MapsEvent(CLEAR_MAP))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_driver_on_the_way, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // use closes this Realm when the block ends; the values are read from an unmanaged copy
        // that is not bound to this instance.
        Realm.getDefaultInstance().use { realm ->

            val passenger = realm.where(Passenger::class.java).findFirst()

            // With no stored Passenger, the inflated layout stays unfilled, no map events are
            // posted and the cancel button gets no listener.
            passenger?.let {

                val unmanagedPassenger = realm.copyFromRealm(it)

                createViewDriverOnTheWay(view, unmanagedPassenger.currentRace)

                // A null driver photo is passed on as an empty string.
                loadDriverPicture(view.findViewById<ImageView>(R.id.image_taxi_driver), context, unmanagedPassenger.currentRace.driver.photo ?: "", CropSquareTransformation(), R.drawable.ic_person_white_48dp )

                //colocar o meu marker
                postMarkerEvent(ADD_MARKER_DRIVER, unmanagedPassenger.currentRace.driver.addressAcceptedRace)
                //colocar a bandeira O
                postMarkerEvent(ADD_MARKER_PASSENGER, unmanagedPassenger.currentRace.geolocationData.origin)
                //colocar o taxi
                EventBus.getDefault().post(MapsEvent(DRAW_ROUTE, null, unmanagedPassenger.currentRace.driver.addressAcceptedRace.position, unmanagedPassenger.currentRace.geolocationData.origin.position))

                // The click only shows the alert; the answer is handled by onTaxiRioAlertEvent
                // when it arrives as BUTTON_YES or BUTTON_NO.
                this.view.findViewById<Button>(R.id.btn_cancel_race_drive_on_the_way).setOnClickListener {

                    taxiRioAlert = TaxiRioAlert()
                    taxiRioAlert.title = getString(R.string.cancel_request)
                    taxiRioAlert.msg = getString(R.string.are_you_sure)
                    taxiRioAlert.type = BUTTONS_YES_NO
                    taxiRioAlert.show(fragmentManager, TAXI_RIO_DIALOG_ALERT)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with unregister in onStop, so events posted while the fragment is
        // stopped do not reach it; EventBus throws if the same subscriber is registered twice.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe
    fun onTaxiRioAlertEvent(taxiRioAlertEvent: TaxiRioAlertEvent) {

        // Messages other than BUTTON_YES and BUTTON_NO are ignored.
        when (taxiRioAlertEvent.message) {
            BUTTON_YES -> {
                // The alert is closed before the request is sent, so it is gone while the cancel
                // is in progress.
                closeDialog(activity.supportFragmentManager)

                val remoteService = NetworkService(activity).createService(RacesInterface::class.java)
                // If createService yields null, no request is sent and nothing further happens for
                // this answer.
                val call: Call<Any>? = remoteService?.cancelRace()

                // Each override calls the TaxiRioCallback base first, then handles the result for
                // this screen.
                call?.enqueue(object : TaxiRioCallback<Any>(fragmentManager) {

                    override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
                        super.onResponse(call, response)

                        // 200 completes the cancel. 409 shows the no-race view without calling
                        // removeRace. Every other code shows the server error dialog.
                        when (response?.code()) {
                            HttpURLConnection.HTTP_OK -> {
                                // With the screen left, only the MQTT disconnect below runs.
                                if (activity != null) {
                                    Log.e("TAXI.LOG", getString(R.string.success_cancel))

                                    // This is the second closeDialog for this cancel; the first
                                    // ran before the request.
                                    closeDialog(activity.supportFragmentManager)

                                    // The stored race is removed and the no-race view shown only while
                                    // the alert is visible and still has a dialog.
                                    if(hasTaxiRioAlertVisible(this@DriverOnTheWayFragment.fragmentManager))
                                    {
                                        // If the alert has no dialog, nothing in this block runs:
                                        // the race stays stored and the view is not replaced.
                                        taxiRioAlert.dialog?.let {

                                            it.dismiss()

                                            val realm = Realm.getDefaultInstance()
                                            // The stored race is cleared with WITHOUT_RACE before
                                            // the no-race view is built.
                                            removeRace(realm, WITHOUT_RACE)
                                            createViewWithoutRace(activity.supportFragmentManager)

                                            snackSuccess(activity.findViewById<RelativeLayout>(R.id.view_home), getString(R.string.success_cancel))
                                        }
                                    }
                                }

                                // This runs for every 200 response, whether or not the fragment is
                                // still attached to an activity.
                                PahoMqttClient.instance.disconnectMqttClient()
                            }
                            HttpURLConnection.HTTP_CONFLICT -> {

                                // With no activity, a 409 is ignored.
                                activity?.let {

                                    if (it.supportFragmentManager != null) {

                                        // Here the alert is dismissed directly, without the
                                        // hasTaxiRioAlertVisible check used for 200.
                                        taxiRioAlert.dismiss()
                                        createViewWithoutRace(activity.supportFragmentManager)

                                        Log.e("TAXI.LOG", response?.errorBody()!!.byteStream().toString())
                                    }
                                }
                            }
                            else -> {

                                activity?.let {

                                    if(it.supportFragmentManager != null) {
                                        taxiRioAlert.dismiss()

                                        Log.e("TAXI.LOG", response?.errorBody()!!.byteStream().toString())

                                        // This error dialog is the same one that onFailure shows.
                                        showDialogError(it.supportFragmentManager, getString(R.string.error_server), true, false, 10)
                                    }
                                }
                            }
                        }
                    }

                    // A failed request, with no HTTP response, ends the same way as an unexpected
                    // status code: the alert is dismissed and the server error dialog is shown.
                    override fun onFailure(call: Call<Any>?, t: Throwable?) {
                        super.onFailure(call, t)

                        Log.e("TAXI.LOG", t?.message.toString())

                        activity?.let {
                            taxiRioAlert.dismiss()
                            showDialogError(it.supportFragmentManager, getString(R.string.error_server), true, false, 10)
                        }
                    }
                })
            }
            BUTTON_NO -> {
                // No only closes the alert; no request is made.
                taxiRioAlert.dismiss()
            }
        }
    }

    @Subscribe
    fun onReceiveMessageEvent(receiveMessageEvent: ReceiveMessageEvent) {

        // Ids other than the three SHOW_PAGE_* codes are ignored.
        when (receiveMessageEvent.id) {

            // The passenger's send-message dialog is closed first. The received message then
            // either updates a receive dialog that is already visible or opens a new one.
            SHOW_PAGE_RECEIVE_MESSAGE -> {

                //close send message in passenger
                closeSendMessageDialogFragment(fragmentManager)

                val fragment = ReceiveMessageDialogFragment()
                val ft = activity.supportFragmentManager.beginTransaction()

                // An event without sendDataMqtt shows nothing, although the send dialog above has
                // already been closed.
                receiveMessageEvent.sendDataMqtt?.let { sendDataMqtt ->

                    fragment.sendDataMqtt = sendDataMqtt

                    // The visible dialog is updated in place through activity views, so no second
                    // copy is added. For example, if messageCode equals MessageEnum.OK_GOT_IT.id,
                    // only the close button shows; for any other code, the ok-got-it and
                    // other-answer buttons show instead.
                    if (fragmentManager?.findFragmentByTag(RECEIVE_MESSAGE_DIALOG_FRAGMENT_KEY)?.isVisible == true) {

                        if (sendDataMqtt.messageCode == MessageEnum.OK_GOT_IT.id) {
                            activity.findViewById<TextView>(R.id.id_message).text = sendDataMqtt.messageText
                            activity.findViewById<Button>(R.id.btn_ok_got_it).visibility = View.GONE
                            activity.findViewById<Button>(R.id.btn_other_answer).visibility = View.GONE
                            activity.findViewById<Button>(R.id.btn_close_dialog_message).visibility = View.VISIBLE
                        } else {
                            activity.findViewById<TextView>(R.id.id_message).text = sendDataMqtt.messageText
                            activity.findViewById<Button>(R.id.btn_other_answer).visibility = View.VISIBLE
                            activity.findViewById<Button>(R.id.btn_ok_got_it).visibility = View.VISIBLE
                            activity.findViewById<Button>(R.id.btn_close_dialog_message).visibility = View.GONE
                        }

                    } else {

                        // The container id comes from a different R class than the one imported
                        // here. addToBackStack lets Back remove the dialog.
                        // commitAllowingStateLoss lets the commit go ahead after state is saved,
                        // and the transaction can then be lost if the activity is restored.
                        ft?.add(br.gov.sp.prefeitura.sptaxi.passenger.R.id.view_home, fragment, RECEIVE_MESSAGE_DIALOG_FRAGMENT_KEY)
                                ?.addToBackStack(null)?.commitAllowingStateLoss()
                    }
                }
            }

            SHOW_PAGE_ERROR -> {

                Log.e("TAXI.LOG", "SHOW_PAGE_ERROR")
                // Both error ids share this tag, so only one error dialog exists at a time, and a
                // second error of either kind is dropped while one is attached.
                if (fragmentManager?.findFragmentByTag(ERROR_SEND_MESSAGE_DIALOG_FRAGMENT_KEY) != null)
                    // return leaves the whole handler, so no dialog is shown.
                    return

                this.run {
                    Log.e("TAXI.LOG", "SHOW_PAGE_ERROR - run")
                    ErrorMessageDialogFragment().show(fragmentManager, ERROR_SEND_MESSAGE_DIALOG_FRAGMENT_KEY)
                }
            }

            SHOW_PAGE_ERROR_SEND_MESSAGE -> {

                Log.e("TAXI.LOG", "SHOW_PAGE_ERROR_SEND_MESSAGE")
                if (fragmentManager?.findFragmentByTag(ERROR_SEND_MESSAGE_DIALOG_FRAGMENT_KEY) != null)
                    return

                this.run {
                    Log.e("TAXI.LOG", "SHOW_PAGE_ERROR_SEND_MESSAGE - run")
                    ErrorMessageDialogFragment().apply {
                        // This flag is the only difference from the SHOW_PAGE_ERROR dialog.
                        isErrorSendMessage = true
                    }.show(fragmentManager, ERROR_SEND_MESSAGE_DIALOG_FRAGMENT_KEY)
                }
            }
        }
    }

    private fun postMarkerEvent(type: Int, geolocation: Geolocation) {
        var latLng = LatLng(geolocation.position.lat.toDouble(), geolocation.position.lng.toDouble())
        EventBus.getDefault().post(MapsEvent(type, latLng))
    }

    private fun openSendMessage() {
        val sendMessageDialogFragment = SendMessageDialogFragment()
        // A new dialog is created on each call and shown under SEND_MESSAGE_DIALOG_FRAGMENT_KEY.
        sendMessageDialogFragment.show(fragmentManager, SEND_MESSAGE_DIALOG_FRAGMENT_KEY)
    }
}
