/*
 * Shows the pickup and destination addresses of the race passed in the arguments. It lets the
 * passenger cancel that race after a yes/no alert. onCreate first marks the stored passenger's
 * current race as OPEN_RACE, using the Realm instance that BaseFragment opens. The alert's answer
 * arrives as a TaxiRioAlertEvent through EventBus, which this fragment listens to only between
 * onStart and onStop. A "yes" answer sends cancelRace asynchronously and handles 200, 409 and
 * other statuses in different ways. Both the click handler and the event handler use the shared
 * taxiRioAlert field.
 */
package br.gov.sp.prodam.taxi.passenger.fragment

import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.constants.BUTTONS_YES_NO
import br.gov.sp.prodam.taxi.passenger.constants.BUTTON_NO
import br.gov.sp.prodam.taxi.passenger.constants.BUTTON_YES
import br.gov.sp.prodam.taxi.passenger.constants.CLOSE_DIALOG
import br.gov.sp.prodam.taxi.passenger.constants.OPEN_RACE
import br.gov.sp.prodam.taxi.passenger.constants.RACE
import br.gov.sp.prodam.taxi.passenger.constants.TAXI_RIO_DIALOG_ALERT
import br.gov.sp.prodam.taxi.passenger.constants.WITHOUT_RACE
import br.gov.sp.prodam.taxi.passenger.event.MessageEvent
import br.gov.sp.prodam.taxi.passenger.event.TaxiRioAlertEvent
import br.gov.sp.prodam.taxi.passenger.extension.closeDialog
import br.gov.sp.prodam.taxi.passenger.extension.hasTaxiRioAlertVisible
import br.gov.sp.prodam.taxi.passenger.extension.removeRace
import br.gov.sp.prodam.taxi.passenger.extension.showDialogError
import br.gov.sp.prodam.taxi.passenger.extension.snackSuccess
import br.gov.sp.prodam.taxi.passenger.extension.createViewWithoutRace
import br.gov.sp.prodam.taxi.passenger.extension.showFrameRequestTaxi
import br.gov.sp.prodam.taxi.passenger.model.Passenger
import br.gov.sp.prodam.taxi.passenger.model.Race
import br.gov.sp.prodam.taxi.passenger.rest.RacesInterface
import br.gov.sp.prodam.taxi.passenger.rest.TaxiRioCallback
import br.gov.sp.prodam.taxi.passenger.services.NetworkService

import io.realm.Realm

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import retrofit2.Call
import retrofit2.Response

/**
 * Um [CancelFragment] utilizado para cancelar uma corrida que foi anteriormente solicitada
 * Essa classe herda de [BaseFragment]
 *
 */
class CancelFragment : BaseFragment() {

    /**
     * Replaced with a new instance on every cancel click, so the event handler always dismisses
     * the alert that was shown most recently.
     */
    var taxiRioAlert = TaxiRioAlert()
    /**
     * Stays an empty Race unless the fragment arguments supply one in onViewCreated.
     */
    var race = Race()

    override fun onCreate(savedInstanceState: Bundle?) {
        // mRealm is opened in BaseFragment.onCreate, so this super call must run before any Realm
        // access below.
        super.onCreate(savedInstanceState)
        // findFirst returns null when no Passenger is stored, and then nothing is written.
        val passenger = mRealm.where(Passenger::class.java).findFirst()
        if (passenger != null) {
            // A detached copy can be changed outside a transaction, which a managed Realm object
            // cannot.
            val unmanagedPassenger = mRealm.copyFromRealm(passenger)
            unmanagedPassenger.currentRace.statusId = OPEN_RACE
            mRealm.executeTransaction(object : Realm.Transaction {
                override fun execute(realm: Realm?) {
                    // Writes the modified race back, replacing the stored record that has the same
                    // primary key or inserting it if none exists.
                    realm!!.copyToRealmOrUpdate(unmanagedPassenger.currentRace)
                }
            })
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_cancel, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showFrameRequestTaxi(activity)
        if (arguments != null) {
            // The RACE argument must hold a Race; the cast throws if it is missing or of another
            // type.
            race = arguments!!.getSerializable(RACE) as Race

            view.findViewById<TextView>(R.id.label_address_origin_cancel).text =
                race.geolocationData.origin.formattedAddress
            view.findViewById<TextView>(R.id.label_address_destination_cancel).text =
                race.geolocationData.destination.formattedAddress

            // TYPE_NULL together with turning off focus below makes both address fields read-only
            // displays.
            view.findViewById<TextView>(R.id.label_address_origin_cancel).inputType = InputType.TYPE_NULL
            view.findViewById<TextView>(R.id.label_address_destination_cancel).inputType = InputType.TYPE_NULL

            view.findViewById<TextView>(R.id.label_address_origin_cancel).isFocusable = false
            view.findViewById<TextView>(R.id.label_address_destination_cancel).isFocusable = false

            // A race with only an origin, such as an empty destination formattedAddress, hides the
            // whole destination frame.
            if (race.geolocationData.destination.formattedAddress.isEmpty()) {
                view.findViewById<FrameLayout>(R.id.frame_destination_cancel).visibility = View.GONE
            }

        }
        // Each click builds a fresh yes/no alert instead of reusing the old one.
        getView().findViewById<AppCompatButton>(R.id.btn_cancel_race).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                taxiRioAlert = TaxiRioAlert()
                taxiRioAlert.title = getString(R.string.cancel_request)
                taxiRioAlert.msg = getString(R.string.are_you_sure)
                // With BUTTONS_YES_NO, the user's choice comes back as BUTTON_YES or BUTTON_NO to
                // onTaxiRioAlertEvent.
                taxiRioAlert.type = BUTTONS_YES_NO
                taxiRioAlert.show(fragmentManager, TAXI_RIO_DIALOG_ALERT)
            }
        })
    }

    /**
     * Trata o Button clicado no alerta e, se confirmado,
     * envia a requisição para cancelar a solicitação da corrida
     * @param taxiRioAlertEvent
     */
    @Subscribe
    fun onTaxiRioAlertEvent(taxiRioAlertEvent: TaxiRioAlertEvent) {
        // Any other message value is ignored.
        when (taxiRioAlertEvent.message) {
            BUTTON_YES -> {
                // The confirmation dialog is closed before the request is sent.
                closeDialog(activity!!.supportFragmentManager)
                // createService may return null, and the safe calls then skip the request
                // entirely.
                val service = NetworkService(activity!!).createService(RacesInterface::class.java)
                val requestCancel = service?.cancelRace()
                // The callbacks run later, possibly after the fragment has been detached, which is
                // why they check activity and fragmentManager before touching the UI.
                requestCancel?.enqueue(object : TaxiRioCallback<Any>(fragmentManager) {
                    override fun onFailure(call: Call<Any>?, t: Throwable?) {
                        super.onFailure(call, t)
                        Log.e("TAXI.LOG", t?.message.toString())
                        if (activity != null && activity!!.supportFragmentManager != null) {
                            taxiRioAlert.dismiss()
                            showDialogError(activity!!.supportFragmentManager, getString(R.string.error_server), true, false, 10)
                        }
                    }

                    // The TaxiRioCallback superclass sees every response before the status
                    // handling here.
                    override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
                        super.onResponse(call, response)
                        when (response?.code()) {
                            200 -> {
                                // Tells every EventBus subscriber to close its dialog before the
                                // local race is removed.
                                EventBus.getDefault().post(MessageEvent("", CLOSE_DIALOG))
                                // The local race is removed and the view reset only while this
                                // fragment is attached, an alert is still visible and its dialog exists.
                                if (fragmentManager != null && hasTaxiRioAlertVisible(fragmentManager!!)) {
                                    if (taxiRioAlert.dialog != null) {
                                        taxiRioAlert.dialog.dismiss()
                                        // Clears the stored race so the app no longer treats the
                                        // passenger as having one.
                                        removeRace(mRealm, WITHOUT_RACE)
                                        createViewWithoutRace(activity!!.supportFragmentManager)
                                        snackSuccess(activity!!.findViewById<RelativeLayout>(R.id.view_home), getString(R.string.success_cancel))
                                    }
                                }
                            }
                            // A 409 also resets the screen to the no-race view. Unlike 200, it
                            // neither removes the stored race nor shows a success message.
                            409 -> {
                                if (activity != null && activity!!.supportFragmentManager != null) {
                                    taxiRioAlert.dismiss()
                                    createViewWithoutRace(activity!!.supportFragmentManager)
                                    Log.e("TAXI.LOG", response!!.errorBody()!!.byteStream().toString())
                                }
                            }
                            else -> {
                                // Every other status lands here, including a null response,
                                // because code() on null yields null.
                                if (activity != null && activity!!.supportFragmentManager != null) {
                                    taxiRioAlert.dismiss()
                                    Log.e("TAXI.LOG", response!!.errorBody()!!.byteStream().toString())
                                    showDialogError(activity!!.supportFragmentManager, getString(R.string.error_server), true, false, 10)
                                }
                            }
                        }
                    }
                })
            }
            BUTTON_NO -> {
                // Declining only closes the alert, and no request is made.
                taxiRioAlert.dismiss()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop limits alert events to the time the
        // fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        // Unregistering runs before super.onStop, so no event is delivered while the fragment is
        // stopping.
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

}
