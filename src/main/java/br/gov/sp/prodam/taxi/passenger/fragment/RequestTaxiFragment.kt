/*
 * Lets the passenger review origin and destination and confirm a taxi request. When the view is
 * created it enables the request button and shows the request frame. It then fills the address
 * labels from the first stored Passenger's current race, wires the taps, and last posts a
 * wait-for-location map event. Tapping an address label opens a tagged autocomplete dialog and
 * makes the request button unclickable. Tapping the request button opens either payment method
 * selection or, when a payment method is set, the discount view. Each Realm instance is opened for
 * one use and closed by use {}.
 */
package br.gov.sp.prodam.taxi.passenger.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.constants.AUTO_COMP_DIALOG_KEY
import br.gov.sp.prodam.taxi.passenger.constants.DESTINATION
import br.gov.sp.prodam.taxi.passenger.constants.MAPS_WAIT_SEND_LOCATION
import br.gov.sp.prodam.taxi.passenger.constants.ORIGIN
import br.gov.sp.prodam.taxi.passenger.event.MapsEvent
import br.gov.sp.prodam.taxi.passenger.extension.closeReceiveMessageDialogFragment
import br.gov.sp.prodam.taxi.passenger.extension.closeSendMessageDialogFragment
import br.gov.sp.prodam.taxi.passenger.extension.createViewDiscountFragment
import br.gov.sp.prodam.taxi.passenger.extension.createViewPaymentMethod
import br.gov.sp.prodam.taxi.passenger.extension.showFrameRequestTaxi
import br.gov.sp.prodam.taxi.passenger.model.Passenger
import br.gov.sp.prodam.taxi.passenger.model.PaymentMethodEnum
import br.gov.sp.prodam.taxi.passenger.model.Race
import io.realm.Realm
import org.greenrobot.eventbus.EventBus

class RequestTaxiFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        closeSendMessageDialogFragment(fragmentManager)
        closeReceiveMessageDialogFragment(fragmentManager)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_request_taxi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Here the button is looked up through the activity, while the handlers below look it up
        // in this fragment's view under the same id.
        val btnRequestTaxi = activity.findViewById<AppCompatButton>(R.id.btn_request_taxi)
        btnRequestTaxi.isEnabled = true

        showFrameRequestTaxi(activity)

        // If no Passenger is stored, both labels keep whatever text the layout gives them.
        Realm.getDefaultInstance().use { realm ->
            val passenger = realm.where(Passenger::class.java).findFirst()
            if (passenger != null) {
                val labelOrigin = this.view.findViewById<TextView>(R.id.label_address_origin)
                labelOrigin.text = passenger.currentRace.geolocationData.origin.formattedAddress
                val labelDestination = this.view.findViewById<TextView>(R.id.label_address_destination)
                labelDestination.text = passenger.currentRace.geolocationData.destination.formattedAddress
            }
        }
        val labelOrigin = this.view.findViewById<TextView>(R.id.label_address_origin)
        // Each tap logs every stored Race at error level before opening the origin dialog.
        labelOrigin.setOnClickListener {
            Realm.getDefaultInstance().use { realm ->
                Log.e("TAXI.LOG", realm.where(Race::class.java).findAll().toString())
                // ORIGIN and DESTINATION are both the dialog argument and its fragment tag. A second tap
                // while that dialog is open therefore adds nothing.
                showAutoCompleteDialogFragment(ORIGIN)
                val btnConfirm = this.view.findViewById<AppCompatButton>(R.id.btn_request_taxi)
                // Only clickability is turned off here; isEnabled is left as it is.
                btnConfirm.isClickable = false
            }
        }
        val labelDestine = this.view.findViewById<TextView>(R.id.label_address_destination)
        labelDestine.setOnClickListener {
            Realm.getDefaultInstance().use { realm ->
                Log.e("TAXI.LOG", realm.where(Race::class.java).findAll().toString())
                // Same flow as the origin label, with DESTINATION as both the dialog argument and
                // the tag.
                showAutoCompleteDialogFragment(DESTINATION)
                val btnConfirm = this.view.findViewById<AppCompatButton>(R.id.btn_request_taxi)
                btnConfirm.isClickable = false
            }
        }

        val btnConfirm = this.view.findViewById<AppCompatButton>(R.id.btn_request_taxi)
        btnConfirm.setOnClickListener {
            val btn = it
            // Disabling first blocks repeated taps while the passenger is read. The button stays
            // disabled when no Passenger is stored or when the payment method view is opened.
            btn.isEnabled = false
            Realm.getDefaultInstance().use { realm ->
                realm.where(Passenger::class.java).findFirst()?.let { pass ->
                    val passenger = realm.copyFromRealm(pass)

                    // A passenger with no payment method, or whose pindex equals WITHOUT_PAYMENT's
                    // index, is sent to choose a payment method first.
                    if(passenger.associatedPaymentMethod == null || passenger.associatedPaymentMethod?.pindex == PaymentMethodEnum.WITHOUT_PAYMENT.index){
                        createViewPaymentMethod(activity.supportFragmentManager)
                    }else{
                        createViewDiscountFragment(activity, passenger)
                        btn.isEnabled = true
                        // use is inline with a finally block, so this early return from the
                        // listener still closes the Realm.
                        return@setOnClickListener
                    }
                }
            }
        }

        // Posted as the last step of view creation, after every listener is set.
        EventBus.getDefault().post(
                MapsEvent(MAPS_WAIT_SEND_LOCATION)
        )
    }

    /**
     * Passes the action to the dialog in its arguments under AUTO_COMP_DIALOG_KEY. It then shows
     * the dialog in a new transaction on the activity's fragment manager, and show commits that
     * transaction.
     */
    private fun showAutoCompleteDialogFragment(action: String) {
        if (activity.supportFragmentManager.findFragmentByTag(action) == null) {
            val tx = activity.supportFragmentManager.beginTransaction()

            val autoCompleteDialogFragment = AutoCompleteFragment()
            val args = Bundle()
            args.putString(AUTO_COMP_DIALOG_KEY, action)
            autoCompleteDialogFragment.arguments = args

            autoCompleteDialogFragment.show(tx, action)
        }
    }
}
