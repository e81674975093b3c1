/*
 * Shows a full-screen dialog where the user picks an address for one leg of a race, either by
 * typing a query for the places autocomplete adapter or by tapping a saved history entry. Each
 * keystroke cancels the pending one-second timer, and when a timer finishes the adapter filters on
 * the text. Tapping a suggestion fetches place details through the GoogleApiClient, fills the
 * shared geolocation field and shows a confirmation panel. Confirming, or tapping a history entry,
 * copies the first stored Race out of Realm, writes the origin or destination picked by
 * keyFragment, saves it, posts EventBus map events and dismisses the dialog. onCreate must build
 * the client before onViewCreated hands it to the adapter, and onDestroy disconnects it and closes
 * mRealm.
 */
package br.gov.sp.prodam.taxi.passenger.fragment

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.support.v4.app.DialogFragment
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.adapter.HistoryPlacesAutocompleteAdapter
import br.gov.sp.prodam.taxi.passenger.adapter.PlacesAutoCompleteAdapter
import br.gov.sp.prodam.taxi.passenger.constants.ADD_MARKER_DESTINATION
import br.gov.sp.prodam.taxi.passenger.constants.API_NOT_CONNECTED
import br.gov.sp.prodam.taxi.passenger.constants.AUTO_COMP_DIALOG_KEY
import br.gov.sp.prodam.taxi.passenger.constants.CHANGE_VISIBILITY_MARKERS_TAXICAR
import br.gov.sp.prodam.taxi.passenger.constants.CLEAR_LIST_TAXI_CARS
import br.gov.sp.prodam.taxi.passenger.constants.CREATE_MARKER_ORIGIN
import br.gov.sp.prodam.taxi.passenger.constants.DESTINATION
import br.gov.sp.prodam.taxi.passenger.constants.DRAW_ROUTE
import br.gov.sp.prodam.taxi.passenger.constants.ERROR_GOOGLE_PLACE_RESULT
import br.gov.sp.prodam.taxi.passenger.constants.ORIGIN
import br.gov.sp.prodam.taxi.passenger.constants.PLACES_TAG
import br.gov.sp.prodam.taxi.passenger.event.MapsEvent
import br.gov.sp.prodam.taxi.passenger.extension.addAndOrganizeHistoryGeolocation
import br.gov.sp.prodam.taxi.passenger.extension.findHistoryGeolocation
import br.gov.sp.prodam.taxi.passenger.extension.snackSuccess
import br.gov.sp.prodam.taxi.passenger.listener.RecyclerItemClickListener
import br.gov.sp.prodam.taxi.passenger.model.Geolocation
import br.gov.sp.prodam.taxi.passenger.model.GeolocationHistory
import br.gov.sp.prodam.taxi.passenger.model.Position
import br.gov.sp.prodam.taxi.passenger.model.Race

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.places.PlaceBuffer
import com.google.android.gms.location.places.Places
import com.google.android.gms.maps.model.LatLng

import io.realm.Realm

import org.greenrobot.eventbus.EventBus

/**
 * The typed-search path keeps one pending selection in geolocation. The suggestion callback fills
 * it and the confirm button consumes it. isItemSelected and timerAfterTextChanged let the text
 * watcher cooperate with those steps.
 */
class AutoCompleteFragment : DialogFragment() {

    /**
     * Assigned in connectGoogleApiClient during onCreate. Reading it earlier throws, because it is
     * lateinit.
     */
    lateinit var mGoogleApiClient: GoogleApiClient
    /**
     * Created in onViewCreated. Its mResultList is indexed directly by the tapped row position.
     */
    lateinit var mAutoCompleteAdapter: PlacesAutoCompleteAdapter
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Opened in onCreate and closed in onDestroy. The confirm button and route() use it, while the
     * history tap opens its own short-lived instance.
     */
    private lateinit var mRealm: Realm
    private lateinit var mLinearLayoutManager: LinearLayoutManager
    /**
     * Stays empty until onCreate reads the arguments. While empty, it matches neither ORIGIN nor
     * DESTINATION.
     */
    private var keyFragment: String = ""
    /**
     * Only the most recently started timer is kept, so the next keystroke cancels exactly that
     * one.
     */
    internal var timerAfterTextChanged: CountDownTimer? = null
    /**
     * The suggestion callback sets this to true just before it calls setText, so onTextChanged
     * leaves the panel it just showed visible. afterTextChanged then resets it to false, so any
     * later edit hides the panel again.
     */
    internal var isItemSelected: Boolean = false
    /**
     * Replaced with a fresh instance after every close, so a reopened selection never carries over
     * old values.
     */
    private var geolocation: Geolocation = Geolocation()
    private lateinit var mHistoryRecyclerView: RecyclerView
    /**
     * The history tap indexes this list by row position. It is the same list handed to the history
     * adapter, so rows and entries line up.
     */
    private var listHistory: List<GeolocationHistory> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments must include AUTO_COMP_DIALOG_KEY, otherwise `!!` throws. Its value is
        // compared with ORIGIN and DESTINATION when an address is confirmed.
        keyFragment = arguments!!.getString(AUTO_COMP_DIALOG_KEY)
        // This instance stays open for the fragment's whole lifetime and is closed in onDestroy.
        mRealm = Realm.getDefaultInstance()
        // DialogFragment applies the style when it creates its dialog, so this call has to happen
        // here rather than in onViewCreated.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.TaxiRioDialogTheme)
        // Connecting starts here so the client already exists when onViewCreated passes it to
        // PlacesAutoCompleteAdapter.
        connectGoogleApiClient()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_auto_complete, container, false)
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // By onViewCreated the dialog and its window already exist for a fragment shown as a
        // dialog. Otherwise the `!!` throws.
        dialog!!.window!!.attributes.windowAnimations = R.style.TaxiRioDialogAnimation
        // Keeps the soft keyboard open while the dialog is shown.
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        // Together with the next line, the window draws its own status bar background instead of a
        // translucent one.
        dialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        dialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // History is read once per view creation and is not refreshed while the dialog stays open.
        listHistory = findHistoryGeolocation()
        mHistoryRecyclerView = view.findViewById(R.id.historyRecyclerView)
        mHistoryRecyclerView.layoutManager = LinearLayoutManager(activity)
        mHistoryRecyclerView.adapter = HistoryPlacesAutocompleteAdapter(listHistory, activity!!)

        mAutoCompleteAdapter = PlacesAutoCompleteAdapter(activity!!, mGoogleApiClient)
        mRecyclerView = view.findViewById(R.id.recyclerView)
        mLinearLayoutManager = LinearLayoutManager(activity)
        mRecyclerView.layoutManager = mLinearLayoutManager
        mRecyclerView.adapter = mAutoCompleteAdapter

        // Setting the text to empty runs onTextChanged, which cancels any pending timer, and
        // afterTextChanged, which starts none for short text. The adapter is then filtered
        // directly with a single space.
        view.findViewById<TextView>(R.id.cross).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                view.findViewById<EditText>(R.id.autocomplete_places).setText("")
                val layoutItemSelected: View = requireView().findViewById(R.id.layoutItemSelected)
                layoutItemSelected.visibility = View.GONE
                mAutoCompleteAdapter.filter.filter(" ")
            }
        })

        view.findViewById<EditText>(R.id.autocomplete_places).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Runs for user edits and for programmatic setText calls alike. Cancelling here means
            // only the last edit within a second reaches the filter.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!isItemSelected) {
                    requireView().findViewById<View>(R.id.layoutItemSelected).visibility = View.GONE
                }
                timerAfterTextChanged?.cancel()
            }

            // Three cases follow. When the client is not connected, a snackbar appears on the
            // host's view_home layout, so the host must contain it. Text shorter than 5 characters
            // or blank does nothing. For example "Av P" (4) is ignored, while "Av Pa" (5) starts a
            // 1000 ms timer that the next keystroke cancels and replaces.
            override fun afterTextChanged(s: Editable) {
                isItemSelected = false
                if (!mGoogleApiClient.isConnected) {
                    Log.w(PLACES_TAG, API_NOT_CONNECTED)
                    val parentLayout = activity!!.findViewById<RelativeLayout>(R.id.view_home)
                    snackSuccess(parentLayout, API_NOT_CONNECTED)
                } else if (s.length < 5 || s.isBlank()) {
                } else {
                    // Filter only once typing has paused for a second
                    object : CountDownTimer(1000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {

                        }

                        /**
                         * The Editable s is read when the timer finishes. Because every edit
                         * cancels the timer, this equals the text that was last typed.
                         */
                        override fun onFinish() {
                            Log.w("TAXI.LOG", "Stop typing: ")
                            mAutoCompleteAdapter.filter.filter(s.toString())
                            cancel()
                        }
                    }.also { timerAfterTextChanged = it }.start()
                }
            }
        })

        // Attaching any suggestion row hides the history list, and each detached row makes it
        // visible again.
        mRecyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                mHistoryRecyclerView.visibility = View.GONE
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                mHistoryRecyclerView.visibility = View.VISIBLE
            }
        })

        mRecyclerView.addOnItemTouchListener(RecyclerItemClickListener(activity, object: RecyclerItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // The guard skips taps while no results exist. The position is then used directly
                // as an index into mResultList.
                if (mAutoCompleteAdapter.mResultList.isNotEmpty()) {
                    val item: PlacesAutoCompleteAdapter.PlaceAutocomplete = mAutoCompleteAdapter.mResultList[position]
                    val placeId = "${item.placeId}"
                    Log.d("TAG", "Autocomplete item selected: " + item.description)
                    // The lookup is asynchronous. The callback runs later, after the log lines
                    // below it.
                    Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId)
                        .setResultCallback(ResultCallback <PlaceBuffer> {
                                places: PlaceBuffer ->
                            if (places.count == 1) {
                                val result = item.title.toString()
                                geolocation.placeId = "${item.placeId}"
                                geolocation.formattedAddress = places[0].address.toString()
                                geolocation.typedAddress = result
                                geolocation.position.lat = places[0].latLng.latitude.toString()
                                geolocation.position.lng = places[0].latLng.longitude.toString()
                                requireView().findViewById<TextView>(R.id.primaryTextSelected).text = result
                                requireView().findViewById<TextView>(R.id.addressSelected).text = item.description
                                isItemSelected = true
                                requireView().findViewById<View>(R.id.layoutItemSelected).visibility = View.VISIBLE
                                // This setText runs the text watcher as well. isItemSelected was
                                // set first to keep the panel visible, and a title of 5 or more
                                // characters also starts a new filter timer.
                                requireView().findViewById<EditText>(R.id.autocomplete_places).setText(result)
                                requireView().findViewById<EditText>(R.id.autocomplete_places).setSelection(result.length)
                            } else {
                                Log.e(PLACES_TAG, ERROR_GOOGLE_PLACE_RESULT)
                                val parentLayout = activity!!.findViewById<RelativeLayout>(R.id.view_home)
                                snackSuccess(parentLayout, ERROR_GOOGLE_PLACE_RESULT)
                            }
                            // The buffer is released on both branches.
                            places.release()
                        });
                    Log.d("TAXI.LOG", "Clicked: " + item.description)
                    Log.d("TAXI.LOG", "Called getPlaceById to get Place details for " + item.placeId)
                }
            }
        }))

        // When no Race is stored, findFirst returns null and nothing happens, so the dialog stays
        // open. The Race is copied out as an unmanaged object and written back with
        // copyToRealmOrUpdate, which Realm allows only for classes with a primary key.
        requireView().findViewById<Button>(R.id.btn_address_selected).setOnClickListener{
            mRealm.where(Race::class.java).findFirst()?.also { realmResult:Race ->
                val race:Race = mRealm.copyFromRealm(realmResult)
                // keyFragment selects the leg: ORIGIN writes the origin and DESTINATION writes the
                // destination. Any other value writes nothing to the Race, but the address is
                // still added to history and the dialog still closes.
                if (keyFragment == ORIGIN) {
                    mRealm.executeTransaction {
                        race.geolocationData.origin.formattedAddress = geolocation.formattedAddress
                        race.geolocationData.origin.typedAddress = geolocation.typedAddress
                        race.geolocationData.origin.position.lat = geolocation.position.lat
                        race.geolocationData.origin.position.lng = geolocation.position.lng
                        it.copyToRealmOrUpdate(race)
                    }
                    // route() reads the Race back from mRealm, so it must run after the
                    // transaction above has committed.
                    postMarkerEvent(CREATE_MARKER_ORIGIN, geolocation)
                    route()
                    // Only an origin change posts CLEAR_LIST_TAXI_CARS.
                    EventBus.getDefault().post(MapsEvent(CLEAR_LIST_TAXI_CARS))
                    requireActivity().findViewById<TextView>(R.id.label_address_origin).text = geolocation.formattedAddress
                } else if (keyFragment == DESTINATION) {
                    mRealm.executeTransaction { realm ->
                        race.geolocationData.destination.formattedAddress = geolocation.formattedAddress
                        race.geolocationData.destination.typedAddress = geolocation.typedAddress
                        race.geolocationData.destination.position.lat = geolocation.position.lat
                        race.geolocationData.destination.position.lng = geolocation.position.lng
                        realm.copyToRealmOrUpdate(race)
                    }
                    postMarkerEvent(ADD_MARKER_DESTINATION, geolocation)
                    route()
                    requireActivity().findViewById<TextView>(R.id.label_address_destination).text = geolocation.formattedAddress
                }
                // The address goes to history before the dialog closes, whichever branch ran.
                addAndOrganizeHistoryGeolocation(geolocation)
                closeAutoCompleteDialogFragment()
            }
        }

        // Does the same writes and events as the confirm button, but from the tapped history
        // entry. It uses a Realm instance that `use` closes afterwards, and entries whose
        // geolocation is null are ignored.
        mHistoryRecyclerView.addOnItemTouchListener(RecyclerItemClickListener(activity, object: RecyclerItemClickListener.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                listHistory[position].geolocation?.let { historyGeolocation ->
                    Realm.getDefaultInstance().use { realm ->
                        realm.where(Race::class.java).findFirst()?.also { realmResult: Race ->
                            val race: Race = realm.copyFromRealm(realmResult)
                            // Here too, a keyFragment matching neither leg still records history
                            // and closes the dialog.
                            if (keyFragment == ORIGIN) {
                                realm.executeTransaction {
                                    race.geolocationData.origin.formattedAddress = historyGeolocation.formattedAddress
                                    race.geolocationData.origin.typedAddress = historyGeolocation.typedAddress
                                    race.geolocationData.origin.position.lat = historyGeolocation.position.lat
                                    race.geolocationData.origin.position.lng = historyGeolocation.position.lng
                                    it.copyToRealmOrUpdate(race)
                                }
                                postMarkerEvent(CREATE_MARKER_ORIGIN, historyGeolocation)
                                // route() queries mRealm, not the local realm, for the Race just
                                // saved.
                                route()
                                EventBus.getDefault().post(MapsEvent(CLEAR_LIST_TAXI_CARS))
                                requireActivity().findViewById<TextView>(R.id.label_address_origin).text = historyGeolocation.formattedAddress
                            } else if (keyFragment == DESTINATION) {
                                realm.executeTransaction {it->
                                    race.geolocationData.destination.formattedAddress = historyGeolocation.formattedAddress
                                    race.geolocationData.destination.typedAddress = historyGeolocation.typedAddress
                                    race.geolocationData.destination.position.lat = historyGeolocation.position.lat
                                    race.geolocationData.destination.position.lng = historyGeolocation.position.lng
                                    it.copyToRealmOrUpdate(race)
                                }
                                postMarkerEvent(ADD_MARKER_DESTINATION, historyGeolocation)
                                route()
                                requireActivity().findViewById<TextView>(R.id.label_address_destination).text = historyGeolocation.formattedAddress
                            }
                            addAndOrganizeHistoryGeolocation(historyGeolocation)
                            closeAutoCompleteDialogFragment()
                        }
                    }
                }
            }
        }))

        // Closes the dialog without writing anything to the Race or to history.
        requireView().findViewById<Button>(R.id.btnCancelar).setOnClickListener {
            closeAutoCompleteDialogFragment()
        }
    }

    internal fun postMarkerEvent(type: Int, geolocation: Geolocation) {
        EventBus.getDefault().post(
                MapsEvent(
                    id = type,
                    latLng = LatLng(geolocation.position.lat.toDouble(), geolocation.position.lng.toDouble())
                )
        )
    }

    /**
     * Reads the stored Race, not the in-memory selection. DRAW_ROUTE is posted only once a destination
     * latitude is set; the origin is not checked.
     */
    internal fun route() {
        // Does nothing when no Race is stored. Both legs are copied into fresh Position objects
        // for the event.
        mRealm.where(Race::class.java).findFirst()?.also { realmResult: Race ->
            val race: Race = mRealm.copyFromRealm(realmResult)

            val origin = Position()
            origin.lat = race.geolocationData.origin.position.lat
            origin.lng = race.geolocationData.origin.position.lng

            val destination = Position()
            destination.lat = race.geolocationData.destination.position.lat
            destination.lng = race.geolocationData.destination.position.lng

            if (destination.lat.isNotEmpty()) {
                EventBus.getDefault().post(MapsEvent(
                        id = DRAW_ROUTE,
                        origin = origin,
                        destination = destination
                ))
            }
        }
    }

    /**
     * Runs after super.onStart has shown the dialog, then stretches the window to fill the screen.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    internal fun closeAutoCompleteDialogFragment() {
        // Dismissing removes the fragment, whose onDestroy then posts CHANGE_VISIBILITY_MARKERS_TAXICAR, makes the request
        // button clickable again, disconnects the client and closes mRealm.
        dialog!!.dismiss()
        // The reset comes after dismiss, so the next selection starts from an empty Geolocation.
        geolocation = Geolocation()
    }

    /**
     * Locks on the fragment instance. The client is bound to the host activity, so the `!!`
     * requires the fragment to be attached.
     */
    @Synchronized
    private fun connectGoogleApiClient() {
        mGoogleApiClient = GoogleApiClient.Builder(activity!!)
            .addApi(LocationServices.API)
            .addApi(Places.GEO_DATA_API)
            .build()
        connectingGoogleApiClient()
        Log.i("Google API", "Connected")
    }

    /**
     * Skips connect while the client is connected or connecting. This way the onCreate call
     * followed by the onResume call requests only one connection.
     */
    private fun connectingGoogleApiClient() {
        if (!mGoogleApiClient.isConnected)
            if (!mGoogleApiClient.isConnecting) {
                Log.i("Google API", "Connecting")
                mGoogleApiClient.connect()
            }
    }

    /**
     * Only a connected client is disconnected. A client that is still connecting is left as it is.
     */
    private fun disconnectGoogleApiClient() {
        if (mGoogleApiClient.isConnected) {
            Log.i("Google API", "Dis-Connecting")
            mGoogleApiClient.disconnect()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reconnects a client that is not connected or connecting whenever the fragment resumes.
        connectingGoogleApiClient()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().post(MapsEvent(
            id = CHANGE_VISIBILITY_MARKERS_TAXICAR
        ))
        // The host activity must contain btn_request_taxi as an AppCompatButton, or this lookup
        // fails during destruction.
        val btnRequest: AppCompatButton = activity!!.findViewById(R.id.btn_request_taxi)
        btnRequest.isClickable = true
        disconnectGoogleApiClient()
        mRealm.close()
    }
}

/**
 * Returns the fragment's view, or throws IllegalStateException naming the fragment when no view
 * exists.
 */
private fun DialogFragment.requireView(): View =
        view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")
