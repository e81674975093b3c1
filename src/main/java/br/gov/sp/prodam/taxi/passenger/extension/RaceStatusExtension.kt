/*
 * Top-level helpers that switch the main screen between race states by changing fragments in the
 * activity's FragmentManager. createViewWithoutRace brings back the request-taxi fragment and,
 * over the default EventBus, tells map subscribers to clear the map and find the device location.
 * createViewDiscountFragment builds a GetFaresModel from the passenger's current race and payment
 * method, and fetches fares through Retrofit. It then either opens DiscountFragment with the fare
 * list or falls back to the no-race view plus an error dialog. The fallback calls
 * createViewWithoutRace and then showFrameRequestTaxi, so the request frame is both attached and
 * visible.
 */
package br.gov.sp.prodam.taxi.passenger.extension

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import br.gov.sp.prefeitura.sptaxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.constants.CLEAR_MAP
import br.gov.sp.prodam.taxi.passenger.constants.DISCOUNT_DIALOG_FRAGMENT_KEY
import br.gov.sp.prodam.taxi.passenger.constants.GET_DEVICE_LOCATION
import br.gov.sp.prodam.taxi.passenger.constants.IS_PAYMENT_CHANGED
import br.gov.sp.prodam.taxi.passenger.constants.LIST_RACE_DISCOUNT
import br.gov.sp.prodam.taxi.passenger.constants.PAYMENT_DIALOG_FRAGMENT_KEY
import br.gov.sp.prodam.taxi.passenger.event.MapsEvent
import br.gov.sp.prodam.taxi.passenger.fragment.DiscountFragment
import br.gov.sp.prodam.taxi.passenger.fragment.PaymentMethodFragment
import br.gov.sp.prodam.taxi.passenger.fragment.RequestTaxiFragment
import br.gov.sp.prodam.taxi.passenger.model.GetFaresModel
import br.gov.sp.prodam.taxi.passenger.model.Passenger
import br.gov.sp.prodam.taxi.passenger.model.RaceDiscount
import br.gov.sp.prodam.taxi.passenger.rest.RacesInterface
import br.gov.sp.prodam.taxi.passenger.rest.TaxiRioCallback
import br.gov.sp.prodam.taxi.passenger.services.NetworkService

import java.util.ArrayList

import kotlinx.serialization.UnstableDefault

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Response

fun createViewWithoutRace(fragmentManager: FragmentManager) {
    // The tag lookup stops repeat calls from stacking a second RequestTaxiFragment;
    // commitAllowingStateLoss lets this run even after the activity saved its state, as can happen
    // from the fares callback below.
    if (fragmentManager.findFragmentByTag("FRAME_REQUEST_TAXI") == null) {
        fragmentManager.beginTransaction().replace(
            R.id.frame_request_taxi,
            RequestTaxiFragment(),
            "FRAME_REQUEST_TAXI"
        ).commitAllowingStateLoss()
    }
    // Both map events are posted on every call, even when the fragment was already attached, and
    // always in this order: clear first, then locate.
    EventBus.getDefault().post(MapsEvent(CLEAR_MAP))
    EventBus.getDefault().post(MapsEvent(GET_DEVICE_LOCATION))
}

fun showFrameRequestTaxi(activity: Activity) {

    //FRAME REQUEST TAXI
    val frameRequestTaxi = activity.findViewById<FrameLayout>(R.id.frame_request_taxi)
    // Only a GONE frame is made visible; a frame that is INVISIBLE stays as it is.
    if (frameRequestTaxi.visibility == View.GONE)
        activity.findViewById<FrameLayout>(R.id.frame_request_taxi).visibility = View.VISIBLE
}

/**
 * Needs passenger.currentRace to be set, since its origin and destination are read to build the
 * fares request; isPaymentChanged defaults to false.
 */
@UnstableDefault
fun createViewDiscountFragment(activity: FragmentActivity, passenger: Passenger, isPaymentChanged: Boolean = false) {
    val getFaresModel = GetFaresModel()
    getFaresModel.associatedPaymentMethod = passenger.associatedPaymentMethod
    getFaresModel.origin = passenger.currentRace.geolocationData.origin
    getFaresModel.destination = passenger.currentRace.geolocationData.destination

    val racesService = NetworkService(activity).createService(RacesInterface::class.java)
    // When createService returns null, the safe calls skip the request, so neither the discount
    // dialog nor the error fallback appears.
    racesService?.getFares(getFaresModel)?.enqueue(object : TaxiRioCallback<ArrayList<RaceDiscount>>(activity.supportFragmentManager) {
        override fun onResponse(
            call: Call<ArrayList<RaceDiscount>>?,
            res: Response<ArrayList<RaceDiscount>>?
        ) {
            super.onResponse(call, res)
            // Any status other than 200 takes the error path, including a null response and other
            // 2xx codes such as 204; the no-race view returns and a server error dialog with a
            // 10-second timer is shown.
            if (res?.code() != 200) {
                Log.e("TAXI.LOG", res?.errorBody()?.byteStream().toString())
                createViewWithoutRace(activity.supportFragmentManager)
                showFrameRequestTaxi(activity)
                showDialogError(activity.supportFragmentManager, activity.getString(R.string.error_server), true, timerInSeconds = 10L)
            } else {
                var listRaceDiscount = ArrayList<RaceDiscount>()
                // A null or empty body keeps the empty list, so DiscountFragment always receives a
                // list, never null.
                if (!res.body().isNullOrEmpty()) {
                    listRaceDiscount = res.body()!!
                }
                val bundle = Bundle()
                bundle.putSerializable(LIST_RACE_DISCOUNT, listRaceDiscount)

                // The IS_PAYMENT_CHANGED key is present only when true, so readers must treat its
                // absence as false.
                if (isPaymentChanged){
                    bundle.putSerializable(IS_PAYMENT_CHANGED, isPaymentChanged)
                }

                val ft = activity.supportFragmentManager.beginTransaction()
                val discountFragment = DiscountFragment()
                discountFragment.arguments = bundle
                // The fares may arrive after the screen went to the background and saved its state.
                ft.add(discountFragment, DISCOUNT_DIALOG_FRAGMENT_KEY).commitAllowingStateLoss()
            }
        }

        // Network errors, or a body that fails to convert, end the same way as a non-200 response.
        override fun onFailure(call: Call<ArrayList<RaceDiscount>>?, t: Throwable?) {
            super.onFailure(call, t)
            Log.e("TAXI.LOG", t?.message.toString())
            createViewWithoutRace(activity.supportFragmentManager)
            showFrameRequestTaxi(activity)
            showDialogError(activity.supportFragmentManager, activity.getString(R.string.error_server), true, timerInSeconds = 10L)
        }
    })
}

/**
 * Shows the loading indicator, then opens PaymentMethodFragment as a dialog; show(ft, tag) commits
 * the transaction itself, so no commit call follows.
 */
fun createViewPaymentMethod(supportFragmentManager: FragmentManager) {
    showLoading(supportFragmentManager)
    val ft = supportFragmentManager.beginTransaction()
    val paymentMethodFragment = PaymentMethodFragment()
    paymentMethodFragment.show(ft, PAYMENT_DIALOG_FRAGMENT_KEY)
}
