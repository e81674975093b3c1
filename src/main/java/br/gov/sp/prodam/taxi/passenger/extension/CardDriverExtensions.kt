/*
 * Fills the driver card layout for two race stages, as extension functions on their fragments.
 * Each stage sets the status text and picks an icon and address: the origin while the taxi is on
 * its way, the destination during the ride. Each then sets the cancel and call buttons and hands
 * off to createCardDriver, which copies the driver's name, average, plate, car model and colour
 * into the shared views. Both stages look up the same view ids, so the card layout passed in must
 * contain every id used here.
 */
package br.gov.sp.prodam.taxi.passenger.extension

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.fragment.DriverOnTheWayFragment
import br.gov.sp.prodam.taxi.passenger.fragment.RaceInProgressFragment
import br.gov.sp.prodam.taxi.passenger.model.Driver
import br.gov.sp.prodam.taxi.passenger.model.Race

/**
 * The activity and context are force-unwrapped here and in the click handler, so this must run,
 * and the button be tapped, only while the fragment is attached.
 */
@ExperimentalUnsignedTypes
fun DriverOnTheWayFragment.createViewDriverOnTheWay(view: View, race: Race) {
    val tvCardRaceStatus = view.findViewById<TextView>(R.id.tv_card_race_status)
    tvCardRaceStatus.text = getString(R.string.taxi_on_way)

    val ivCardDriverformattedAddress = view.findViewById<ImageView>(R.id.img_card_driver_formattedAddress)
    ivCardDriverformattedAddress.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.ic_location_on_white_18dp))

    val tvCardDriverformattedAddress = view.findViewById<TextView>(R.id.tv_card_driver_formattedAddress)
    tvCardDriverformattedAddress.text = race.geolocationData.origin.formattedAddress

    val btnCancelRace = view.findViewById<Button>(R.id.btn_cancel_race_drive_on_the_way)
    btnCancelRace.visibility = View.VISIBLE

    val btnCardDriverPhoneNumber = view.findViewById<ImageButton>(R.id.btn_card_driver_phoneNumber)
    btnCardDriverPhoneNumber.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            // A call is placed only when CALL_PHONE is already granted; otherwise this click
            // requests the permission and places no call.
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.CALL_PHONE) == PERMISSION_GRANTED) {
                val phone = formatPhoneNumber(race.driver.phoneNumber)
                // ACTION_CALL dials without a confirmation screen, which is why the CALL_PHONE
                // check must come first.
                val callIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone"))
                startActivity(callIntent)
            } else {
                requestPermissionCallPhone(activity)
            }
        }
    })

    createCardDriver(view, race.driver)
}

/**
 * Reuses the on-the-way view ids, including the on-the-way cancel button id, so it hides the
 * cancel and call buttons that the on-the-way view may have left visible.
 */
@ExperimentalUnsignedTypes
fun RaceInProgressFragment.createViewRaceInProgress(view: View, race: Race) {
    val tvCardRaceStatus = view.findViewById<TextView>(R.id.tv_card_race_status)
    tvCardRaceStatus.text = getString(R.string.ride_in_progress)

    val ivCardDriverformattedAddress = view.findViewById<ImageView>(R.id.img_card_driver_formattedAddress)
    ivCardDriverformattedAddress.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.destination))

    val tvCardDriverformattedAddress = view.findViewById<TextView>(R.id.tv_card_driver_formattedAddress)
    tvCardDriverformattedAddress.text = race.geolocationData.destination.formattedAddress

    val btnCancelRace = view.findViewById<Button>(R.id.btn_cancel_race_drive_on_the_way)
    btnCancelRace.visibility = View.GONE

    val btnCardDriverPhoneNumber = view.findViewById<ImageButton>(R.id.btn_card_driver_phoneNumber)
    btnCardDriverPhoneNumber.visibility = View.GONE


    createCardDriver(view, race.driver)
}

/**
 * Shared by both stages; writes the Driver fields as they are, with no formatting, into the five
 * card text views.
 */
@ExperimentalUnsignedTypes
private fun createCardDriver(view: View, driver: Driver) {
    val tvCardDriverName = view.findViewById<TextView>(R.id.tv_card_driver_name)
    tvCardDriverName.text = driver.displayName

    val tvCardDriverAverage = view.findViewById<TextView>(R.id.tv_card_driver_average)
    tvCardDriverAverage.text = driver.average

    val tvCardDriverCarLicensePlate = view.findViewById<TextView>(R.id.tv_card_driver_carLicensePlate)
    tvCardDriverCarLicensePlate.text = driver.carLicensePlate

    val tvCardDriverCarModel = view.findViewById<TextView>(R.id.tv_card_driver_carModel)
    tvCardDriverCarModel.text = driver.carModel

    val tvCardDriverCarColor = view.findViewById<TextView>(R.id.tv_card_driver_carColor)
    tvCardDriverCarColor.text = driver.carColor
}
