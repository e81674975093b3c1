/*
 * Shows a full-screen dialog for a finished race, with its route, driver, fare breakdown and
 * payment method, and lets the passenger rate the driver or decline to rate. The race comes in as
 * a fragment argument in onCreate. onViewCreated fills the views from it, fills a missing driver
 * id and photo from the stored passenger's current race in Realm, and wires the listeners. Picking
 * a star count above zero swaps the fare rows for a comment box whose send button posts a Rating,
 * and going back to zero restores the fare view. On a 200 response, both the rating call and the
 * decline call dismiss the dialog, delete the stored race, switch the host to the no-race view and
 * show a success snackbar; other outcomes show an error dialog instead.
 */
package br.gov.sp.prodam.taxi.passenger.fragment

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TableRow
import android.widget.TextView

import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.constants.EVALUATION_FRAGMENT_KEY
import br.gov.sp.prodam.taxi.passenger.constants.RATING_DIALOG_KEY
import br.gov.sp.prodam.taxi.passenger.constants.RATING_FRAGMENT_KEY
import br.gov.sp.prodam.taxi.passenger.extension.createViewWithoutRace
import br.gov.sp.prodam.taxi.passenger.extension.deleteRaceFromRealm
import br.gov.sp.prodam.taxi.passenger.extension.loadDriverPicture
import br.gov.sp.prodam.taxi.passenger.extension.showDialogError
import br.gov.sp.prodam.taxi.passenger.extension.snackSuccess
import br.gov.sp.prodam.taxi.passenger.model.Passenger
import br.gov.sp.prodam.taxi.passenger.model.PaymentMethodEnum
import br.gov.sp.prodam.taxi.passenger.model.Race
import br.gov.sp.prodam.taxi.passenger.model.Rating
import br.gov.sp.prodam.taxi.passenger.rest.RacesInterface
import br.gov.sp.prodam.taxi.passenger.rest.TaxiRioCallback
import br.gov.sp.prodam.taxi.passenger.services.NetworkService

import io.realm.Realm

import jp.wasabeef.picasso.transformations.CropSquareTransformation

import retrofit2.Call
import retrofit2.Response

class RatingFragment : DialogFragment() {

    /**
     * Replaced in onCreate. onViewCreated may fill in driver fields on this object, and those
     * changes stay in memory only.
     */
    var race: Race = Race()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Expects the race as a Serializable argument under RATING_DIALOG_KEY. A missing argument
        // or a value of another type makes this line throw.
        race = arguments.getSerializable(RATING_DIALOG_KEY) as Race
        // STYLE_NO_TITLE drops the title area, and RatingDialog supplies the theme; this must
        // happen before the dialog is built, which is why it sits in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.RatingDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_rating_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The dialog already exists by the time the view is created, so its window animation can
        // be set here.
        dialog.window.attributes.windowAnimations = R.style.TaxiRioDialogAnimation

        // Back press and outside touches do not close the dialog. The only dismiss calls in this
        // class are in the 200 branches of sendRating and notRating.
        isCancelable = false

        view.findViewById<TextView>(R.id.label_address_origin_rating).setText(race.geolocationData.origin.formattedAddress)
        view.findViewById<TextView>(R.id.label_address_destination_rating).setText(race.geolocationData.destination.formattedAddress)
        view.findViewById<TextView>(R.id.label_driver_name).setText(race.driver.displayName)
        view.findViewById<TextView>(R.id.label_car).setText(race.driver.carModel + " - " + race.driver.carLicensePlate)

        // Case-sensitive match on the fare text: only exactly "Normal" hides the discount row, and
        // any other value, including an empty one, shows it.
        if (race.raceDiscount.fare.equals("Normal")) {
            view.findViewById<TableRow>(R.id.rowDiscount).setVisibility(View.GONE)
        } else {
            view.findViewById<TableRow>(R.id.rowDiscount).setVisibility(View.VISIBLE)
        }

        // The label is the discountOf string, then a space, then the fare text.
        view.findViewById<TextView>(R.id.label_discount).setText(getString(R.string.discountOf) +" "+ race.raceDiscount.fare)
        view.findViewById<TextView>(R.id.label_flag).setText(race.raceDiscount.flag)

        view.findViewById<TextView>(R.id.total).setText(race.total)
        view.findViewById<TextView>(R.id.discount).setText(race.discount)
        view.findViewById<TextView>(R.id.discount_value).setText(race.discountValue)

        // The minimum-price note applies only when minPrice is non-empty and priceToPay is the
        // same string. For example, "10.00" and "10.00" match, but "10.00" and "10.0" do not.
        // Otherwise these two views keep their layout defaults.
        if (race.minPrice.length > 0) {
            if (race.priceToPay == race.minPrice) {
                view.findViewById<TableRow>(R.id.row_discount_value).setVisibility(View.VISIBLE)
                view.findViewById<TextView>(R.id.label_price_to_pay).setText(getString(R.string.min_price))
                view.findViewById<TextView>(R.id.label_price_to_pay).setVisibility(View.VISIBLE)
            }
        }

        view.findViewById<TextView>(R.id.price_to_pay).setText(race.priceToPay)




        // use closes the Realm instance when the block ends. If no Passenger is stored, the
        // payment label and the driver fallbacks below are skipped entirely.
        Realm.getDefaultInstance().use {
            var passenger = it.where(Passenger::class.java).findFirst()

            if (passenger != null) {
                // An unmanaged copy, so reading fields and nested objects does not depend on the
                // managed object.
                val unmanagedPassenger = it.copyFromRealm(passenger)
                // Credit card index gives the credit text, and debit card index gives the debit
                // text. A null payment method or any other index falls through to cash.
                if (unmanagedPassenger.associatedPaymentMethod != null && unmanagedPassenger.associatedPaymentMethod!!.pindex == PaymentMethodEnum.PAYMENT_CREDIT_CARD.index) {
                    view.findViewById<TextView>(R.id.label_payment_method).setText(getString(R.string.payment_method_credit_card))

                } else if (unmanagedPassenger.associatedPaymentMethod != null && unmanagedPassenger.associatedPaymentMethod!!.pindex == PaymentMethodEnum.PAYMENT_DEBIT_CARD.index) {
                    view.findViewById<TextView>(R.id.label_payment_method).setText(getString(R.string.payment_method_debit_card))

                } else {
                    view.findViewById<TextView>(R.id.label_payment_method).setText(getString(R.string.payment_method_cash))

                }

                view.findViewById<TextView>(R.id.label_payment_method).setVisibility(View.VISIBLE)

                // The fallback runs only for an empty string. A null id or photo is left as is,
                // and the photo case is covered by the ?: "" below.
                if (race.driver.taxiDriverId == "") {
                    race.driver.taxiDriverId = unmanagedPassenger.currentRace.driver.taxiDriverId
                }
                if (race.driver.photo == "") {
                    race.driver.photo = unmanagedPassenger.currentRace.driver.photo
                }

            }
        }

        // Loads the photo into the image view with a square crop, with the person icon as the
        // placeholder resource.
        loadDriverPicture(view.findViewById<ImageView>(R.id.image_taxi_driver),
                context,
                race.driver.photo ?: "",
                CropSquareTransformation(),
                R.drawable.ic_person_white_48dp)

        view.findViewById<RatingBar>(R.id.label_rating).setOnRatingBarChangeListener(object : RatingBar.OnRatingBarChangeListener {
            // Also fires when the rating is set from code, because fromUser is only logged and
            // never checked.
            override fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
                Log.i("TAXI.LOG", ratingBar.toString())
                Log.i("TAXI.LOG", fromUser.toString())

                // Any rating above zero switches to comment mode. It hides the total, discount and
                // discount-value rows and the payment and price labels, and shows the comment box.
                if (rating > 0) {
                    view.findViewById<TableRow>(R.id.row_label_total).setVisibility(View.GONE)
                    view.findViewById<TableRow>(R.id.rowDiscount).setVisibility(View.GONE)
                    view.findViewById<TableRow>(R.id.row_discount_value).setVisibility(View.GONE)



                    view.findViewById<LinearLayout>(R.id.frame_comment).setVisibility(View.VISIBLE)

                    if (view.findViewById<LinearLayout>(R.id.frame_comment).getVisibility() == View.VISIBLE) {
                        // The click listener is replaced on every rating change, so a later send
                        // uses the latest star value. Until a rating above zero is picked, this
                        // code sets no listener on the send button.
                        view.findViewById<Button>(R.id.btn_send_rating).setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                sendRating(Rating().apply {
                                    // The float is sent as text, for example 4.0f becomes "4.0".
                                    // The comment is read at click time, so text typed after
                                    // rating is included.
                                    ratingSelected = rating.toString()
                                    comment = view.findViewById<EditText>(R.id.edit_comment).text.toString()
                                })
                            }
                        })
                    }

                    view.findViewById<TextView>(R.id.label_payment_method).setVisibility(View.GONE)
                    view.findViewById<TextView>(R.id.label_price_to_pay).setVisibility(View.GONE)


                } else {
                    // Back at zero, this restores the fare view as onViewCreated left it and hides
                    // the comment box again.
                    view.findViewById<TableRow>(R.id.row_discount_value).setVisibility(View.VISIBLE)
                    view.findViewById<TableRow>(R.id.row_label_total).setVisibility(View.VISIBLE)
                    // As at the start, the discount row stays hidden for the Normal fare.
                    view.findViewById<TableRow>(R.id.rowDiscount).setVisibility(if (race.raceDiscount.fare.equals("Normal")) View.GONE else View.VISIBLE)
                    view.findViewById<LinearLayout>(R.id.frame_comment).setVisibility(View.GONE)
                    view.findViewById<TextView>(R.id.label_payment_method).setVisibility(View.VISIBLE)

                    // Same rule as the initial setup. The label's min_price text was set only
                    // under this condition, so it is shown again only under it.
                    if (race.minPrice.length > 0) {
                        if (race.priceToPay == race.minPrice) {
                            view.findViewById<TextView>(R.id.label_price_to_pay).setVisibility(View.VISIBLE)
                        }
                    }
                }

                Log.i("TAXI.LOG", "RATING")
            }
        })


        view.findViewById<Button>(R.id.btn_dismiss_rating).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Declining goes through the server first. The dialog stays up until notRating
                // gets a 200.
                notRating()
            }
        })

        // hide keyboard
        view.findViewById<LinearLayout>(R.id.view_stars).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Every container listed here hides the keyboard when touched and returns true, so
                // the touch counts as handled by that container.
                return removeKeyboard(v)
            }
        })

        view.findViewById<LinearLayout>(R.id.view_address).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return removeKeyboard(v)
            }
        })

        view.findViewById<LinearLayout>(R.id.frame_values).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return removeKeyboard(v)
            }
        })

        view.findViewById<LinearLayout>(R.id.view_card).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return removeKeyboard(v)
            }
        })

        view.findViewById<LinearLayoutCompat>(R.id.view_rating).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return removeKeyboard(v)
            }
        })
    }

    /**
     * Uses the touched view's window token to close the soft keyboard. It needs an attached
     * activity, v!! throws on a null view, and the result is always true.
     */
    private fun removeKeyboard(v: View?): Boolean {
        val inputMethodManager = activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(v!!.windowToken, 0)
        return true
    }

    private fun notRating() {

        // createService may return null, and the ?. calls then skip the request with no feedback
        // to the user.
        val mRidesService = NetworkService(activity).createService(RacesInterface::class.java)

        val call = mRidesService?.notRating()

        // The TaxiRioCallback super methods run before the handling here, and they receive this
        // fragment's fragmentManager.
        call?.enqueue(object : TaxiRioCallback<Any>(fragmentManager) {

            override fun onFailure(call: Call<Any>?, t: Throwable?) {
                super.onFailure(call, t)
                Log.e("TAXI.LOG", t?.message.toString())
                showDialogError(activity.getSupportFragmentManager(), t?.message.toString(), true, false, 10)
            }

            override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
                super.onResponse(call, response)
                // Only 200 counts as success. Any other code, including other 2xx codes, shows the
                // generic server error.
                when (response?.code()) {

                    200 -> {
                        Log.e("TAXI.LOG", getString(R.string.success_not_rating))
                        // The dialog is dismissed first. Then the stored race is deleted, the host
                        // shows its no-race view, and the snackbar is attached to the activity's
                        // view_home layout.
                        dialog.dismiss()
                        deleteRaceFromRealm()
                        createViewWithoutRace(activity.supportFragmentManager)
                        snackSuccess(activity.findViewById<RelativeLayout>(R.id.view_home), getString(R.string.success_not_rating))
                    }

                    else -> {
                        Log.e("TAXI.LOG", response?.errorBody()!!.byteStream().toString())
                        showDialogError(activity.getSupportFragmentManager(), getString(R.string.error_server), true, false, 10)
                    }
                }

            }

        })
    }

    fun sendRating(ratingObj: Rating) {

        // Same service setup as notRating, so a null service again skips the request silently.
        val mRidesService = NetworkService(activity).createService(RacesInterface::class.java)

        val call = mRidesService?.rating(ratingObj)

        call?.enqueue(object : TaxiRioCallback<Any>(fragmentManager) {

            override fun onFailure(call: Call<Any>?, t: Throwable?) {
                super.onFailure(call, t)
                Log.e("TAXI.LOG", t?.message.toString())
                showDialogError(activity.getSupportFragmentManager(), t?.message.toString(), true, false, 10)
            }

            override fun onResponse(call: Call<Any>?, response: Response<Any>?) {
                super.onResponse(call, response)
                // 400 is reported as invalid data, and every other non-200 code as a server error.
                // In both cases the dialog stays open so the user can try again.
                when (response?.code()) {

                    200 -> {
                        Log.e("TAXI.LOG", getString(R.string.success_rating))
                        dialog.dismiss()
                        deleteRaceFromRealm()

                        createViewWithoutRace(activity.supportFragmentManager)
                        snackSuccess(activity.findViewById<RelativeLayout>(R.id.view_home), getString(R.string.success_rating))

                    }

                    400 -> {
                        Log.e("TAXI.LOG", response?.errorBody()!!.byteStream().toString())
                        showDialogError(activity.getSupportFragmentManager(), getString(R.string.error_invalid_data), true, false, 10)
                    }

                    else -> {
                        Log.e("TAXI.LOG", response?.errorBody()!!.byteStream().toString())
                        showDialogError(activity.getSupportFragmentManager(), getString(R.string.error_server), true, false, 10)
                    }
                }

            }

        })
    }

    private fun showDialogEvaluation() {
        // Shows an EvaluationFragment only when the fragment manager has nothing under
        // EVALUATION_FRAGMENT_KEY.
        if (fragmentManager?.findFragmentByTag(EVALUATION_FRAGMENT_KEY) == null) {

            val ft = fragmentManager?.beginTransaction()
            EvaluationFragment().show(ft, RATING_FRAGMENT_KEY)
        }
    }

    override fun onStart() {
        super.onStart()

        // Done in onStart, after the window has its content, so the MATCH_PARENT size applies. The
        // translucent-status flag lets the dialog draw under the status bar.
        dialog.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        dialog.window.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)
    }
}
