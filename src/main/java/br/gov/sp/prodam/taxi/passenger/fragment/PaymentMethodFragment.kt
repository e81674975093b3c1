/*
 * A full-screen dialog that cannot be cancelled, in which the passenger picks cash, debit card or
 * credit card. On creation it hides the loading dialog and the request-taxi frame. It then reads a
 * detached copy of the stored Passenger to choose which header to show. Picking an option disables
 * every control, stores the choice in Realm and sends it with setMyPaymentMethod. The server's
 * answer leads either to createViewDiscountFragment or to an error path. onDestroy re-enables
 * btn_request_taxi.
 */
package br.gov.sp.prodam.taxi.passenger.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout

import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.extension.createViewDiscountFragment
import br.gov.sp.prodam.taxi.passenger.extension.createViewWithoutRace
import br.gov.sp.prodam.taxi.passenger.extension.hideLoading
import br.gov.sp.prodam.taxi.passenger.extension.showDialogError
import br.gov.sp.prodam.taxi.passenger.extension.showFrameRequestTaxi
import br.gov.sp.prodam.taxi.passenger.model.Passenger
import br.gov.sp.prodam.taxi.passenger.model.PaymentMethod
import br.gov.sp.prodam.taxi.passenger.model.PaymentMethodEnum
import br.gov.sp.prodam.taxi.passenger.rest.AboutMeInterface
import br.gov.sp.prodam.taxi.passenger.rest.TaxiRioCallback
import br.gov.sp.prodam.taxi.passenger.services.NetworkService

import io.realm.Realm

import kotlin.io.use

import retrofit2.Call
import retrofit2.Response

class PaymentMethodFragment: DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity is used without a check, so the fragment must be attached. The activity layout
        // must also contain frame_request_taxi, or the visibility assignment throws.
        hideLoading(activity.supportFragmentManager)
        val layoutRequestTaxi = activity.findViewById<FrameLayout>(R.id.frame_request_taxi)
        layoutRequestTaxi.visibility = View.GONE
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragment)
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_payment_method, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val window = dialog.window
        window!!.attributes.windowAnimations = R.style.TaxiRioDialogAnimation

        // copyFromRealm returns a detached copy, so passenger stays readable after use closes the
        // Realm and can be handed to the close listener. If nothing is stored, a new Passenger()
        // is used instead.
        val passenger: Passenger = Realm.getDefaultInstance().use { realm ->
            realm.where(Passenger::class.java).findFirst()?.let { realm.copyFromRealm(it) } ?: Passenger()
        }

        // A stored WITHOUT_PAYMENT shows the top frame and hides the close row, so the user has to
        // pick a method. A null associatedPaymentMethod compares unequal to the index and shows
        // the close row instead.
        if (passenger.associatedPaymentMethod?.pindex == PaymentMethodEnum.WITHOUT_PAYMENT.index) {
            view.findViewById<LinearLayout>(R.id.close_dialog_payment).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.frame_payment_top).visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.close_dialog_payment).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.frame_payment_top).visibility = View.GONE
        }

        view.findViewById<LinearLayout>(R.id.close_dialog_payment).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The row is disabled at once so a second tap cannot open the discount view twice.
                // The passenger passed on is the copy read when the view was created.
                view.isEnabled = false
                createViewDiscountFragment(activity, passenger)
                dialog.dismiss()
            }
        })

        view.findViewById<LinearLayout>(R.id.payment_cash).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // All four controls are disabled before the update, so further taps cannot start a
                // second request. Nothing in this class enables them again, and each callback path
                // dismisses the dialog.
                disableButtons(view)
                updatePaymentMethodRealm(PaymentMethodEnum.PAYMENT_CASH.index)
            }
        })

        view.findViewById<LinearLayout>(R.id.payment_debit_card).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                disableButtons(view)
                updatePaymentMethodRealm(PaymentMethodEnum.PAYMENT_DEBIT_CARD.index)
            }
        })

        view.findViewById<LinearLayout>(R.id.payment_credit_card).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                disableButtons(view)
                updatePaymentMethodRealm(PaymentMethodEnum.PAYMENT_CREDIT_CARD.index)
            }
        })

    }

    override fun onStart() {
        super.onStart()

        val window = dialog.window

        window!!.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams
                .FLAG_TRANSLUCENT_STATUS)

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The ?. skips the call when the activity has no such button. The button is re-enabled
        // whenever this dialog is destroyed, whichever way it closed.
        activity.findViewById<AppCompatButton>(R.id.btn_request_taxi)?.isEnabled = true
    }

    private fun disableButtons(view: View) {
        view.findViewById<LinearLayout>(R.id.close_dialog_payment).isEnabled = false
        view.findViewById<LinearLayout>(R.id.payment_cash).isEnabled = false
        view.findViewById<LinearLayout>(R.id.payment_debit_card).isEnabled = false
        view.findViewById<LinearLayout>(R.id.payment_credit_card).isEnabled = false
    }

    private fun updatePaymentMethodRealm(paymentIndex: Int) {
        Realm.getDefaultInstance().use { realm ->
            // With no stored passenger, a new one takes the choice and is stored.
            val passenger = realm.where(Passenger::class.java).findFirst()?.let { realm.copyFromRealm(it) } ?: Passenger()
            val paymentMethodEnum = PaymentMethodEnum.from(paymentIndex)

            // WITHOUT_PAYMENT is never written locally. A missing associatedPaymentMethod is
            // created for the choice.
            if (paymentMethodEnum != PaymentMethodEnum.WITHOUT_PAYMENT) {
                // An existing method object is reused and only pindex and name change, so a stored
                // cash choice switched to credit card keeps its other fields. copyToRealmOrUpdate
                // then replaces the stored object that has the same primary key, or inserts it.
                passenger.associatedPaymentMethod = passenger.associatedPaymentMethod ?: PaymentMethod()
                passenger.associatedPaymentMethod?.pindex = paymentMethodEnum.index
                passenger.associatedPaymentMethod?.name = paymentMethodEnum.description

                realm.executeTransaction {
                    it.copyToRealmOrUpdate(passenger)
                }
            }

            // With no method (WITHOUT_PAYMENT on a passenger without one) there is nothing to
            // send, and the function returns without a request. A null service does the same.
            val paymentMethod = passenger.associatedPaymentMethod ?: return

            val service = NetworkService(activity).createService(AboutMeInterface::class.java) ?: return
            val call = service.setMyPaymentMethod(paymentMethod)
            // The callback runs after use has closed the Realm, which is why passenger and
            // paymentMethod have to be detached copies.
            call.enqueue(object : TaxiRioCallback<Any>() {
                override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
                    super.onResponse(call, response)

                    // Only exactly 200 counts as success; a 201, a 500 or a null response all take
                    // the else branch.
                    when (response?.code()) {
                        200 -> {
                            // The extra true argument is the only difference from the close row's
                            // call to createViewDiscountFragment.
                            createViewDiscountFragment(activity, passenger, true)
                            dialog.dismiss()
                        }
                        else -> {
                            // A rejected request calls createViewWithoutRace and
                            // showFrameRequestTaxi, then opens an error_server dialog before this
                            // dialog is dismissed.
                            createViewWithoutRace(activity.supportFragmentManager)
                            showFrameRequestTaxi(activity)
                            showDialogError(activity.supportFragmentManager, activity.getString(R.string.error_server), true, false, 10)
                            dialog.dismiss()
                        }
                    }
                }
                override fun onFailure(call: Call<Any>?, t: Throwable?) {
                    super.onFailure(call, t)
                    // A transport failure takes the same steps as a non-200 response, so the user
                    // sees the same server error.
                    createViewWithoutRace(fragmentManager)
                    showFrameRequestTaxi(activity)
                    showDialogError(activity.supportFragmentManager, activity.getString(R.string.error_server), true, false, 10)
                    dialog.dismiss()
                }
            })
        }
    }
}
