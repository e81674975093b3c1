/*
 * Shows the race in progress. On creation it closes the send and receive message dialogs. Once its
 * view exists it posts a clear-map event, fills the view from the stored race, and posts map
 * events for the passenger, the driver and, when one is set, the destination with a route. The
 * driver photo is loaded last into the square image view.
 */
package br.gov.sp.prodam.taxi.passenger.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.constants.ADD_MARKER_DESTINATION
import br.gov.sp.prodam.taxi.passenger.constants.ADD_MARKER_DRIVER
import br.gov.sp.prodam.taxi.passenger.constants.ADD_MARKER_PASSENGER
import br.gov.sp.prodam.taxi.passenger.constants.CLEAR_MAP
import br.gov.sp.prodam.taxi.passenger.constants.DRAW_ROUTE
import br.gov.sp.prodam.taxi.passenger.event.MapsEvent
import br.gov.sp.prodam.taxi.passenger.extension.closeReceiveMessageDialogFragment
import br.gov.sp.prodam.taxi.passenger.extension.closeSendMessageDialogFragment
import br.gov.sp.prodam.taxi.passenger.extension.createViewRaceInProgress
import br.gov.sp.prodam.taxi.passenger.extension.findRace
import br.gov.sp.prodam.taxi.passenger.extension.loadDriverPicture
import br.gov.sp.prodam.taxi.passenger.extension.postMarkerEvent
import jp.wasabeef.picasso.transformations.CropSquareTransformation
import org.greenrobot.eventbus.EventBus

class RaceInProgressFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both message dialogs are closed once per fragment instance, through this fragment's
        // manager, before any view of this screen exists.
        closeSendMessageDialogFragment(fragmentManager)
        closeReceiveMessageDialogFragment(fragmentManager)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_driver_on_the_way, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The clear-map event is posted first, ahead of every marker and route event below.
        EventBus.getDefault().post(
                MapsEvent(CLEAR_MAP)
        )
        val race = findRace()
        createViewRaceInProgress(view, race)

        postMarkerEvent(ADD_MARKER_PASSENGER, race.geolocationData.origin)
        postMarkerEvent(ADD_MARKER_DRIVER, race.driver.geolocationData.origin)
        // An empty formatted address counts as no destination: only the passenger and driver
        // markers are posted, and no route event is sent.
        if (race.geolocationData.destination.formattedAddress.length != 0) {
            postMarkerEvent(ADD_MARKER_DESTINATION, race.geolocationData.destination)
            // The route event runs from the race origin to the race destination, not from the
            // driver's position.
            EventBus.getDefault().post(
                    MapsEvent(DRAW_ROUTE,
                            null,
                            race.geolocationData.origin.position,
                            race.geolocationData.destination.position,
                            null
                    )
            )
        }

        // A null photo is passed on as an empty string, with the person drawable as the fallback
        // image.
        loadDriverPicture(view.findViewById<ImageView>(R.id.image_taxi_driver), context, race.driver.photo ?: "", CropSquareTransformation(), R.drawable.ic_person_white_48dp)
    }

}
