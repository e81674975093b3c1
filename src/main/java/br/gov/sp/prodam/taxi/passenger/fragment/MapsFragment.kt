/*
 * Shows the passenger's map: it draws origin, destination, driver, passenger and nearby taxi car
 * markers, draws a route between two positions, and reports the device position while no race is
 * under way. Setup runs as a chain: onCreate builds and connects the Google API client,
 * onConnected asks for the map, onMapReady styles it and wires the UI, and the map-loaded callback
 * starts the repeating location report. Other screens drive the map by posting MapsEvent objects,
 * which onEvent dispatches by id while the fragment is started. The Passenger record in Realm is
 * the shared state: most methods read its race status and stored origin and destination, and
 * reverse geocoding writes the origin back into it. Markers, the route polyline, the last known
 * location and the Position sent to the server live in fields that these methods replace and
 * clear.
 */
package br.gov.sp.prodam.taxi.passenger.fragment

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import br.gov.sp.prodam.taxi.passenger.BuildConfig
import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.activity.GpsNotPermissionActivity
import br.gov.sp.prodam.taxi.passenger.constants.ADD_MARKER_DESTINATION
import br.gov.sp.prodam.taxi.passenger.constants.ADD_MARKER_DRIVER
import br.gov.sp.prodam.taxi.passenger.constants.ADD_MARKER_ORIGIN
import br.gov.sp.prodam.taxi.passenger.constants.ADD_MARKER_PASSENGER
import br.gov.sp.prodam.taxi.passenger.constants.ADD_MARKER_TAXI_CAR
import br.gov.sp.prodam.taxi.passenger.constants.CHANGE_VISIBILITY_MARKERS_TAXICAR
import br.gov.sp.prodam.taxi.passenger.constants.CLEAR_LIST_TAXI_CARS
import br.gov.sp.prodam.taxi.passenger.constants.CLEAR_MAP
import br.gov.sp.prodam.taxi.passenger.constants.CREATE_MARKER_ORIGIN
import br.gov.sp.prodam.taxi.passenger.constants.DRAW_ROUTE
import br.gov.sp.prodam.taxi.passenger.constants.GET_DEVICE_LOCATION
import br.gov.sp.prodam.taxi.passenger.constants.HTTP_TIMEOUT_HIGH
import br.gov.sp.prodam.taxi.passenger.constants.MAPS_WAIT_SEND_LOCATION
import br.gov.sp.prodam.taxi.passenger.constants.NOT_FOUND
import br.gov.sp.prodam.taxi.passenger.constants.OVER_QUERY_LIMIT
import br.gov.sp.prodam.taxi.passenger.constants.TIMER_SEND_LOCATION
import br.gov.sp.prodam.taxi.passenger.constants.UPDATE_MARKER_DRIVER
import br.gov.sp.prodam.taxi.passenger.constants.UPDATE_MY_POSITION_ON_SERVER
import br.gov.sp.prodam.taxi.passenger.constants.WITHOUT_RACE
import br.gov.sp.prodam.taxi.passenger.constants.ZERO_RESULTS
import br.gov.sp.prodam.taxi.passenger.event.MapsEvent
import br.gov.sp.prodam.taxi.passenger.extension.closeConnection
import br.gov.sp.prodam.taxi.passenger.extension.convertDpToPixel
import br.gov.sp.prodam.taxi.passenger.extension.getDeviceLanguage
import br.gov.sp.prodam.taxi.passenger.extension.restartConnection
import br.gov.sp.prodam.taxi.passenger.extension.sendLocation
import br.gov.sp.prodam.taxi.passenger.extension.showLoading
import br.gov.sp.prodam.taxi.passenger.model.DirectionResults
import br.gov.sp.prodam.taxi.passenger.model.Leg
import br.gov.sp.prodam.taxi.passenger.model.Passenger
import br.gov.sp.prodam.taxi.passenger.model.Position
import br.gov.sp.prodam.taxi.passenger.model.SendModel
import br.gov.sp.prodam.taxi.passenger.model.TaxiCar
import br.gov.sp.prodam.taxi.passenger.rest.MapInterface

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.places.Places
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.GeoApiContext
import com.google.maps.GeocodingApi
import com.google.maps.PendingResult
import com.google.maps.model.GeocodingResult
import com.google.maps.android.PolyUtil

import io.realm.Realm

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.internals.AnkoInternals

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Acts as its own map-ready, API-client and marker-click callback, so each of those interfaces is
 * handed this fragment during setup.
 */
class MapsFragment : SupportMapFragment(),
    OnMapReadyCallback,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    GoogleMap.OnMarkerClickListener {

    /**
     * Built only in onCreate; onResume reconnects it and onPause and onDestroy disconnect it, so
     * every lifecycle method after onCreate relies on it being initialized.
     */
    private lateinit var mGoogleApiClient: GoogleApiClient

    lateinit var mMap: GoogleMap
    /**
     * Replaced on each MapsEvent: onEvent opens a new default instance and closes the old one, so
     * code must read this field each time rather than keep an earlier instance.
     */
    lateinit var mRealm: Realm
    private lateinit var locationManager: LocationManager

    /**
     * The origin and destination fields each hold at most one marker; createMarkerOrigin and
     * addMarkerDestination remove the previous marker before adding, and clearMap removes and
     * nulls them.
     */
    private var markerOrigin: Marker? = null
    private var markerDestination: Marker? = null

    /**
     * addMarkerDriver and addMarkerPassenger remove the previous marker before adding a new one,
     * and clearMap removes and nulls both.
     */
    private var markerDriver: Marker? = null
    private var markerPassenger: Marker? = null

    /**
     * Taxi car markers tagged with their car id, so a later update for the same id moves the
     * existing marker instead of adding another.
     */
    private var listMarkerTaxiCar = ArrayList<Marker>()

    /**
     * Last info-window view inflated by CustomInfoWindowAdapter; displayRoute and
     * addMarkerDestination write the time text into it.
     */
    var activityCustomInfoContents: View? = null
    var polylineRoute: Polyline? = null

    /**
     * Encoded overview polyline of the last route response; nullable because that response field
     * is read with a safe call.
     */
    var polyline: String? = ""
    /**
     * Decoded route points; decoding the empty initial string gives an empty list.
     */
    var polyLines: List<LatLng> = PolyUtil.decode(polyline)
    /**
     * Collects points through addAll, so resetRoute replaces it before each new route.
     */
    var lineOptions: PolylineOptions = PolylineOptions()

    /**
     * Texts of the last route leg; while duration is empty the info window shows the default
     * minutes text.
     */
    var distance = ""
    var duration = ""

    /**
     * Written by the fused location listeners and read by the marker and send code; it stays null
     * until a fix arrives and is reset to null when updateLocationUI finds no permission.
     */
    private var mLastKnownLocation: Location? = null
    private var mLocationPermissionGranted = false

    private lateinit var countDownTimer: CountDownTimer
    /**
     * One Position reused for every server report; locationChanged and sendLocation overwrite its
     * lat and lng strings before it is serialized.
     */
    private val position = Position()

    /**
     * Kept so onStop can remove the layout listener that mapPaddingListener adds.
     */
    private var frameRequestTaxiView: View? = null
    private var frameRequestTaxiListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Created on the first permitted getDeviceLocation call and reused afterwards, so updates are
     * requested only once; onDestroy removes it.
     */
    private var locationCallback: LocationCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mRealm = Realm.getDefaultInstance()
        locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The map is requested only from onConnected, so the client has to exist and connect
        // before any map work starts.
        connectGoogleApiClient()

        showLoading(fragmentManager)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Every other method that touches mMap relies on this assignment; reading the lateinit
        // field before it throws.
        mMap = googleMap
        mMap.mapType = GoogleMap.MAP_TYPE_NORMAL

        mMap.setMapStyle(
            MapStyleOptions.loadRawResourceStyle(
                activity, R.raw.google_maps_style_json
            )
        )

        // Padding depends on the toolbar and request-taxi frame heights, so it is applied from a
        // layout listener rather than once here.
        mapPaddingListener()

        updateLocationUI()

        // The map's own my-location button is turned off in updateLocationUI; this custom button
        // takes its place.
        activity.findViewById<ImageButton>(R.id.myLocationButton).setOnClickListener { btnMyLocation() }

        // Runs after the map has finished rendering; only then is the connection restarted, a
        // first position sent and the repeating send timer started.
        mMap.setOnMapLoadedCallback {
            restartConnection()

            sendLocation()
            waitSendLocation()
        }
    }

    /**
     * Fragment Status Methods
     */

    override fun onResume() {
        super.onResume()
        // Pairs with the disconnect in onPause, bringing the client back when the fragment
        // returns.
        connectingGoogleApiClient()
    }

    override fun onPause() {
        super.onPause()
        disconnectGoogleApiClient()
        // The timer is created only after the map loads, so it may not exist yet when the fragment
        // is paused.
        if (::countDownTimer.isInitialized) {
            countDownTimer.cancel()
        }
    }

    override fun onStart() {
        super.onStart()
        // Events reach onEvent only between this registration and the unregister in onStop.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)

        // Removes the padding listener; if either the view or the listener is null the call is
        // skipped.
        frameRequestTaxiView?.viewTreeObserver?.removeOnGlobalLayoutListener(frameRequestTaxiListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        disconnectGoogleApiClient()
        // Stops the fused updates that getDeviceLocation registered, if any were ever requested.
        locationCallback?.let { LocationServices.getFusedLocationProviderClient(activity).removeLocationUpdates(it) }
    }

    @Subscribe
    fun onEvent(mapsEvent: MapsEvent) {
        // The replacement is opened before the old instance is closed, so the handler below always
        // finds an open Realm in the field.
        val realm = Realm.getDefaultInstance()
        mRealm.close()
        mRealm = realm

        // Ids that carry data read it with !!, so a MapsEvent without the matching latLng, origin,
        // destination or taxiCar throws here; ids not listed are ignored.
        when (mapsEvent.id) {
            CREATE_MARKER_ORIGIN -> createMarkerOrigin(mapsEvent.latLng!!)

            ADD_MARKER_ORIGIN -> addMarkerOrigin(mapsEvent.latLng!!)

            ADD_MARKER_DESTINATION -> addMarkerDestination(mapsEvent.latLng!!)

            ADD_MARKER_DRIVER -> addMarkerDriver(mapsEvent.latLng!!)

            ADD_MARKER_PASSENGER -> addMarkerPassenger(mapsEvent.latLng!!)

            UPDATE_MARKER_DRIVER -> updateMarkerDriver(mapsEvent.latLng!!)

            DRAW_ROUTE -> displayRoute(mapsEvent.origin!!, mapsEvent.destination!!)

            CLEAR_MAP -> clearMap()

            // false keeps a stored origin rather than snapping the origin to the device location.
            GET_DEVICE_LOCATION -> getDeviceLocation(false)

            ADD_MARKER_TAXI_CAR -> addMarkerTaxiCar(mapsEvent.taxiCar!!)

            CLEAR_LIST_TAXI_CARS -> clearListMarkerTaxiCar()

            CHANGE_VISIBILITY_MARKERS_TAXICAR -> changeVisibilityMarkersTaxiCar()

            MAPS_WAIT_SEND_LOCATION -> waitSendLocation()
        }
    }

    /**
     * Google API Client Methods
     */

    @Synchronized
    private fun connectGoogleApiClient() {
        // Registers this fragment for both connection callbacks; onConnected then requests the
        // map.
        mGoogleApiClient = GoogleApiClient.Builder(activity)
            .addApi(LocationServices.API)
            .addApi(Places.GEO_DATA_API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()

        connectingGoogleApiClient()
        Log.v("Google API", "Connected")
    }

    private fun connectingGoogleApiClient() {
        // Skips connect while a connection is already up or under way, so repeated calls from
        // onCreate and onResume start at most one attempt.
        if (!mGoogleApiClient.isConnected && !mGoogleApiClient.isConnecting) {
            Log.v("Google API", "Connecting")
            mGoogleApiClient.connect()
        }
    }

    private fun disconnectGoogleApiClient() {
        // Only a connected client is disconnected; a client still connecting is left alone.
        if (mGoogleApiClient.isConnected) {
            Log.v("Google API", "Dis-Connecting")
            mGoogleApiClient.disconnect()
        }
    }

    override fun onConnected(bundle: Bundle?) {
        Log.d("TAXI.LOG", "Google API Callback - Connection Done: " + bundle.toString())

        // Finds the map fragment by its container id and asks for the map, which arrives in
        // onMapReady; with no fragment manager nothing is requested.
        fragmentManager?.let {
            (it.findFragmentById(R.id.frame_maps) as SupportMapFragment).getMapAsync(this)
        }
    }

    override fun onConnectionSuspended(i: Int) {
        Log.e("TAXI.LOG", "Google API Callback - Connection Suspended - Code $i")
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.e(
            "TAXI.LOG",
            "Google API Callback - Google API not connected - Error Code: " + connectionResult.errorCode
        )
    }

    /**
     * Map Methods
     */

    fun locationChanged(location: Location?) {
        // Only while the passenger has no race does a fix update the shared Position and the last
        // known location; during a race fixes are ignored, and with no Passenger record nothing
        // happens.
        val passenger = mRealm.where(Passenger::class.java).findFirst()

        if (passenger != null) {
            if (WITHOUT_RACE == passenger.currentRace.statusId) {
                position.lat = location?.latitude.toString()
                position.lng = location?.longitude.toString()

                mLastKnownLocation = location

                // The origin marker is placed from a fix only when none exists, so later fixes do
                // not move an origin already on the map.
                if (markerOrigin == null) {
                    if (mLastKnownLocation != null) {
                        addMarkerOrigin(
                            LatLng(
                                mLastKnownLocation!!.latitude,
                                mLastKnownLocation!!.longitude
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * With no race it clears the map, puts the origin back on the device location and redraws the
     * route to any stored destination; during a race it only moves the camera to the stored
     * origin.
     */
    private fun btnMyLocation(){
        val passenger = mRealm.where(Passenger::class.java).findFirst()
        if (passenger != null) {
            val passengerCopy = mRealm.copyFromRealm(passenger)
            if (WITHOUT_RACE == passengerCopy.currentRace.statusId) {
                clearMap()

                getDeviceLocation(true)

                // A local Position, separate from the field, so the route starts at the device
                // location without changing what sendLocation reports; it keeps Position's
                // defaults when no fix is known yet.
                val position  = Position()
                mLastKnownLocation?.let {
                    position.lat = it.latitude.toString()
                    position.lng = it.longitude.toString()
                }

                // A non-empty destination address is what marks a destination as chosen.
                if (passengerCopy.currentRace.geolocationData.destination.formattedAddress.isNotEmpty()) {
                    addMarkerDestination(
                        LatLng(
                            passengerCopy.currentRace.geolocationData.destination.position.lat.toDouble(),
                            passengerCopy.currentRace.geolocationData.destination.position.lng.toDouble()
                        )
                    )

                    displayRoute(
                        position,
                        passengerCopy.currentRace.geolocationData.destination.position)
                }

            } else {
                mapMoveCamera(LatLng(
                    passengerCopy.currentRace.geolocationData.origin.position.lat.toDouble(),
                    passengerCopy.currentRace.geolocationData.origin.position.lng.toDouble()
                ))
            }
        }
    }

    /**
     * With permission it reads the last location and, once, starts one-second high-accuracy
     * updates, both handed to locationChanged; without permission it opens the permission screen.
     * It then places the origin and any destination from the stored race.
     */
    private fun getDeviceLocation(resetMyLocation: Boolean) {
        /*
         * Get the best and most recent location of the device, which may be null in rare
         * cases when a location is not available.
         */
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            mLocationPermissionGranted = true

            // Both intervals are one second; TimeUnit.SECONDS.toMillis(1) gives 1000 ms.
            val locationRequest = LocationRequest.create().apply {
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                interval = TimeUnit.SECONDS.toMillis(1)
                fastestInterval = TimeUnit.SECONDS.toMillis(1)
            }

            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)

            fusedLocationClient.lastLocation
                .addOnSuccessListener { location: Location? ->
                    locationChanged(location)
            }

            // The updates are requested once; later calls keep that callback.
            if (locationCallback == null) {
                locationCallback = object : LocationCallback() {
                    override fun onLocationResult(locationResult: LocationResult?) {
                        super.onLocationResult(locationResult)
                        locationChanged(locationResult?.lastLocation)
                    }
                }
                // Results are delivered on the looper of the thread that makes this call.
                fusedLocationClient.requestLocationUpdates(
                    locationRequest,
                    locationCallback,
                    Looper.myLooper()
                )
            }

        } else {
            startActivityGpsNotPermission()
        }

        // These listeners run later, so the checks below see the location stored by an earlier
        // callback, not the result of this request.
        if (mLocationPermissionGranted) {
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        mLastKnownLocation = location
                    }
                }
        }

        val passenger = mRealm.where(Passenger::class.java).findFirst()

        if (passenger != null) {
            val passengerCopy = mRealm.copyFromRealm(passenger)

            if (WITHOUT_RACE == passengerCopy.currentRace.statusId) {
                if (mLastKnownLocation != null) {

                    // The origin counts as set only when both stored coordinates are non-empty;
                    // for example lat "-23.5" with lng "" still counts as empty.
                    var isOriginEmpty = true
                    if (
                        passengerCopy.currentRace.geolocationData.origin.position.lat != "" &&
                        passengerCopy.currentRace.geolocationData.origin.position.lng != ""
                    ) {
                        isOriginEmpty = false
                    }

                    // resetMyLocation true always takes the device location; false uses the stored
                    // origin when it is set and the device location otherwise.
                    if (!resetMyLocation && !isOriginEmpty) {
                        addMarkerOrigin(
                            LatLng(
                                passengerCopy.currentRace.geolocationData.origin.position.lat.toDouble(),
                                passengerCopy.currentRace.geolocationData.origin.position.lng.toDouble()
                            )
                        )
                    } else {
                        addMarkerOrigin(
                            LatLng(
                                mLastKnownLocation!!.latitude,
                                mLastKnownLocation!!.longitude
                            )
                        )
                    }

                    if (passengerCopy.currentRace.geolocationData.destination.formattedAddress != "") {
                        addMarkerDestination(
                            LatLng(
                                passengerCopy.currentRace.geolocationData.destination.position.lat.toDouble(),
                                passengerCopy.currentRace.geolocationData.destination.position.lng.toDouble()
                            )
                        )

                        // The route starts at the stored origin position, which the geocoding
                        // callback in addMarkerOrigin later overwrites with the marker's
                        // coordinate.
                        displayRoute(
                            passengerCopy.currentRace.geolocationData.origin.position,
                            passengerCopy.currentRace.geolocationData.destination.position
                        )
                    }
                } else {
                    Log.e("TAXI.LOG", "Current location is null. Using defaults.")
                }
            }
        }
    }

    /**
     * The move is instant and only the zoom to level 16 is animated, so the camera jumps to the
     * point and then zooms.
     */
    private fun mapMoveCamera(coordinate: LatLng) {
        val cameraUpdate = CameraUpdateFactory.newLatLng(coordinate)
        mMap.moveCamera(cameraUpdate)

        val cameraZoom = CameraUpdateFactory.zoomTo(16f)
        mMap.animateCamera(cameraZoom)
    }

    private fun createMarkerOrigin(coordinate: LatLng) {
        val markerOptions = MarkerOptions()
        // A z-index of 20000 draws the origin above markers left at the default z-index of 0.
        markerOptions
            .position(coordinate)
            .zIndex(20000f)
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.origin))

        // Removing and nulling first keeps a single origin marker on the map.
        if (markerOrigin != null) {
            markerOrigin!!.remove()
            markerOrigin = null
        }

        markerOrigin = mMap.addMarker(markerOptions)

        mapMoveCamera(coordinate)
        // The marker is animated from its own position to the same point, so it moves at most by
        // the screen-projection rounding and ends visible after 500 ms.
        animateMarkerAndCamera(mMap, markerOrigin!!, coordinate, false)

        // Each new origin is reported at once through sendLocation.
        sendLocation()
    }

    /**
     * Besides moving the marker, this reverse-geocodes the point. The Geocoding API answers on its
     * HTTP client's thread, and the answer is handled on the main thread.
     */
    private fun addMarkerOrigin(coordinate: LatLng) {
        // The marker is placed first, so it moves without waiting for the address lookup.
        createMarkerOrigin(coordinate)

        // A new context is built for each call and shut down in both the result and failure
        // callbacks; the base URL loses a trailing slash if it has one.
        val geoApiContext = GeoApiContext.Builder().apiKey(
            getString(R.string.google_maps_key)
        ).baseUrlOverride(BuildConfig.GOOGLE_MAPS_API_URL.removeSuffix("/")).build()

        val latLng = com.google.maps.model.LatLng(coordinate.latitude, coordinate.longitude)
        GeocodingApi.reverseGeocode(geoApiContext, latLng).setCallback(object : PendingResult.Callback<Array<GeocodingResult>> {
            override fun onResult(result: Array<GeocodingResult>) {
                geoApiContext.shutdown()
                Handler(Looper.getMainLooper()).post {
                    // The fragment may have been detached while the request was in flight; then
                    // the result is dropped.
                    if (isAdded) {
                        // Only the first result is used; an empty array leaves both the label and
                        // the stored origin as they were.
                        if (result.isNotEmpty()){
                            activity?.findViewById<TextView>(R.id.label_address_origin)?.text = result[0].formattedAddress

                            // Posting to the main looper keeps this Realm write and the label
                            // update on the UI thread instead of the HTTP client's thread.
                            mRealm.executeTransaction { realm ->
                                val passenger = realm.where(Passenger::class.java).findFirst()

                                if (passenger != null) {
                                    // Changes go into an unmanaged copy that copyToRealmOrUpdate
                                    // saves back; typedAddress is cleared because the address now
                                    // comes from the map point.
                                    val passengerCopy = realm.copyFromRealm(passenger)
                                    passengerCopy.currentRace.geolocationData.origin.formattedAddress =
                                            result[0].formattedAddress
                                    passengerCopy.currentRace.geolocationData.origin.typedAddress = ""
                                    passengerCopy.currentRace.geolocationData.origin.position.lat =
                                            coordinate.latitude.toString()
                                    passengerCopy.currentRace.geolocationData.origin.position.lng =
                                            coordinate.longitude.toString()

                                    realm.copyToRealmOrUpdate(passengerCopy)
                                }
                            }
                        }
                    }
                }
            }

            override fun onFailure(e: Throwable) {
                geoApiContext.shutdown()
                Log.e("TAXI.LOG", "Reverse geocoding failed: ${e.message}")
            }
        })
    }

    /**
     * Replaces the destination marker and resets any shown info-window text to the default minutes
     * label until displayRoute fills in a duration.
     */
    private fun addMarkerDestination(coordinate: LatLng) {
        val markerOptions = MarkerOptions()
        // Anchor values outside 0..1 put the info window past the icon's right edge and above its
        // top.
        markerOptions.position(coordinate)
            .title("Title Destination")
            .snippet("Snippet Destination")
            .infoWindowAnchor(2.1f, -0.3f)
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.destination))

        if (markerDestination != null) {
            markerDestination!!.remove()
        }

        markerDestination = mMap.addMarker(markerOptions)
        activityCustomInfoContents?.let {
            it.findViewById<TextView>(R.id.info_window_text_time_distance).text =
                    getString(R.string.text_default_min)
        }
    }

    /**
     * Uses the same icon as the origin marker and replaces any earlier passenger marker.
     */
    private fun addMarkerPassenger(coordinate: LatLng) {
        val markerOptions = MarkerOptions()

        markerOptions.position(coordinate)
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.origin))

        if (markerPassenger != null) {
            markerPassenger!!.remove()
            markerPassenger = null
        }

        markerPassenger = mMap.addMarker(markerOptions)
    }

    /**
     * Centres the camera on the driver, then replaces the previous driver marker; anchor 0.5, 0.5
     * centres the taxi icon on the coordinate.
     */
    private fun addMarkerDriver(coordinate: LatLng) {
        val markerOptions = MarkerOptions()

        markerOptions.position(coordinate)
        markerOptions.anchor(0.5f, 0.5f)
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_icon))

        mapMoveCamera(coordinate)

        if (markerDriver != null) {
            markerDriver!!.remove()
            markerDriver = null
        }

        markerDriver = mMap.addMarker(markerOptions)
    }

    private fun updateMarkerDriver(coordinate: LatLng) {
        // The driver glides to the new point only when both driver and passenger markers exist;
        // otherwise a driver marker is added at the coordinate.
        if (markerDriver != null && markerPassenger != null) {
            animateMarkerAndCamera(mMap, markerDriver!!, coordinate, false)
        } else {
            val markerOptions = MarkerOptions()
            markerOptions.position(coordinate)
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_icon))
            markerDriver = mMap.addMarker(markerOptions)
        }
    }

    private fun addMarkerTaxiCar(taxiCar: TaxiCar) {
        // A car id already on the map moves its marker to the new position; an unknown id gets a
        // new marker tagged with that id.
        taxiCar.markerTaxiCar = obtainMarkerTaxiCarById(taxiCar.id)

        if (taxiCar.markerTaxiCar != null) {
            animateMarkerAndCamera(mMap, taxiCar.markerTaxiCar!!, taxiCar.position.obtainLatLng(), false)
        } else {
            val markerOptions = MarkerOptions()
            markerOptions.position(taxiCar.position.obtainLatLng())
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_car))
            val marker = mMap.addMarker(markerOptions)
            marker.tag = taxiCar.id
            listMarkerTaxiCar.add(marker)
        }
    }

    private fun obtainMarkerTaxiCarById(id: String): Marker? {
        // Tags are compared with equals; if two markers shared an id, the first added would be
        // returned.
        return listMarkerTaxiCar.firstOrNull { it.tag == id }
    }

    /**
     * Moves the marker in a straight line over 500 ms, one step about every 16 ms, on a handler
     * bound to the calling thread's looper; the camera is not moved here. Example: 250 ms in, t is
     * 0.5 and the latitude is (start + target) / 2.
     */
    private fun animateMarkerAndCamera(
        mMap: GoogleMap,
        marker: Marker,
        toPosition: LatLng,
        hideMarker: Boolean
    ) {
        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val proj = mMap.projection
        val startPoint = proj.toScreenLocation(marker.position)
        // The start point is the marker position sent through the screen projection and back, so
        // it is snapped to the nearest pixel.
        val startLatLng = proj.fromScreenLocation(startPoint)
        val duration: Long = 500

        val interpolator = LinearInterpolator()

        handler.post(object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - start
                // t is capped at 1, so a late frame lands exactly on the target and ends the loop.
                val t = interpolator.getInterpolation(Math.min(1f, elapsed.toFloat() / duration))
                val lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude
                val lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude
                marker.position = LatLng(lat, lng)

                if (t < 1.0) {
                    handler.postDelayed(this, 16)
                } else {
                    // Visibility is set only at the end; every call in this class passes false, so
                    // the marker ends visible.
                    marker.isVisible = hideMarker.not()
                }
            }
        })
    }

    override fun onMarkerClick(marker: Marker?): Boolean {
        // Returning true consumes the click, so origin, driver and taxi car markers skip the map's
        // default camera move and info window, while other markers keep that default.
        return marker == markerOrigin || marker == markerDriver || listMarkerTaxiCar.contains(marker)
    }

    @Throws(IOException::class)
    private fun getAddressOnGeocoderByLatLng(latLng: LatLng): Address {
        val geocoder = Geocoder(activity)
        val addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1)
        val address = addresses[0]
        Log.d("TAXI.LOG", "Address: $address")

        return address
    }

    private fun updateLocationUI() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // With permission it installs the info window adapter, the marker click handler, a map
            // click that reopens the passenger and destination info windows, and the my-location
            // layer.
            mLocationPermissionGranted = true
            // Use a custom info window adapter to handle multiple lines of text in the
            // info window contents.
            mMap.setInfoWindowAdapter(CustomInfoWindowAdapter())

            // Also handle click events.
            mMap.setOnMarkerClickListener(this)

            // Click Listeners
            mMap.setOnMapClickListener { markerPassenger?.showInfoWindow(); markerDestination?.showInfoWindow() }

            // Turn on the My Location layer and the related control on the map.
            mMap.isMyLocationEnabled = true

            // The built-in toolbar, my-location button, compass and rotation gesture are turned
            // off; the custom myLocationButton set in onMapReady replaces the button.
            with(mMap.uiSettings) {
                isMapToolbarEnabled = false
                isMyLocationButtonEnabled = false
                isCompassEnabled = false
                isRotateGesturesEnabled = false
            }

        } else {
            startActivityGpsNotPermission()
        }

        // Without permission any earlier fix is dropped.
        if (!mLocationPermissionGranted) {
            mLastKnownLocation = null
        }
    }

    /**
     * getInfoWindow always returns a view, which replaces the whole window, so the map does not
     * fall back to getInfoContents.
     */
    inner class CustomInfoWindowAdapter : GoogleMap.InfoWindowAdapter {

        override fun getInfoWindow(marker: Marker): View? {
            // Inflated afresh on every request and stored in the field, so route updates write
            // into the latest window's view.
            activityCustomInfoContents = activity.layoutInflater.inflate(R.layout.activity_custom_info_contents, null)
            activityCustomInfoContents?.let {
                it.findViewById<TextView>(R.id.info_window_text_time_distance).text = getString(R.string.text_default_min)

                // The default minutes text stays unless a route has produced a duration.
                if (duration.isNotEmpty()) {
                    it.findViewById<TextView>(R.id.info_window_text_time_distance).text = duration
                }
            }

            return activityCustomInfoContents
        }

        override fun getInfoContents(marker: Marker): View {
            return activity.layoutInflater.inflate(R.layout.activity_custom_info_contents, null)
        }
    }

    /**
     * Padding keeps the map's controls and camera framing clear of the toolbar and the
     * request-taxi frame.
     */
    private fun mapPaddingListener() {
        frameRequestTaxiView = activity.findViewById<FrameLayout>(R.id.frame_request_taxi)

        // Captured by the listener; starting at -1 means the first layout pass always applies
        // padding.
        var lastTop = -1
        var lastBottom = -1
        var lastPadding = -1

        frameRequestTaxiListener =
            ViewTreeObserver.OnGlobalLayoutListener {
                // Top is the toolbar height plus 9 dp, bottom the request frame height plus 9 dp,
                // and each side 10 dp, all converted to pixels.
                val top = activity.findViewById<Toolbar>(R.id.action_bar_taxi_rio).height + convertDpToPixel(9F, context).toInt()
                val bottom = frameRequestTaxiView!!.height + convertDpToPixel(9F, context).toInt()
                val padding = convertDpToPixel(10F, context).toInt()

                // Global layout fires on every layout pass, so setPadding runs only when one of
                // the values has changed.
                if (top != lastTop || bottom != lastBottom || padding != lastPadding) {
                    lastTop = top
                    lastBottom = bottom
                    lastPadding = padding
                    mMap.setPadding(padding, top, padding, bottom)
                }
            }

        frameRequestTaxiView!!.viewTreeObserver
            .addOnGlobalLayoutListener(frameRequestTaxiListener)
    }

    /**
     * Modules Methods
     */

    private fun clearMap() {
        // Each tracked marker is removed and its field nulled so the add methods start fresh, and
        // the taxi car list is emptied; mMap.clear then removes everything else drawn on the map.
        markerOrigin?.remove()
        markerOrigin = null

        markerDestination?.remove()
        markerDestination = null

        markerDriver?.remove()
        markerDriver = null

        markerPassenger?.remove()
        markerPassenger = null

        clearListMarkerTaxiCar()

        polylineRoute?.remove()

        mMap.clear()
    }

    /**
     * Requests directions between two "lat,lng" strings and, on success, draws the first route,
     * fits the camera to it and stores leg duration and distance for the info window. Example: lat
     * "-23.5" and lng "-46.6" are sent as "-23.5,-46.6".
     */
    fun displayRoute(origin: Position, destination: Position) {
        // The previous route is removed before the request, so no old line remains while the
        // answer is awaited.
        resetRoute()

        // A client and Retrofit instance are built for each call, with HTTP_TIMEOUT_HIGH seconds
        // for both read and connect.
        val httpClient = OkHttpClient().newBuilder()
        httpClient.readTimeout(HTTP_TIMEOUT_HIGH, TimeUnit.SECONDS)
        httpClient.connectTimeout(HTTP_TIMEOUT_HIGH, TimeUnit.SECONDS)

        val retrofit = Retrofit.Builder()
                .baseUrl(BuildConfig.GOOGLE_MAPS_API_URL)
                .addConverterFactory(JacksonConverterFactory.create())
                .client(httpClient.build())
                .build()

        val mapInterface = retrofit.create(MapInterface::class.java)
        mapInterface.getRoute(
            origin.lat + "," + origin.lng,
            destination.lat + "," + destination.lng,
            getString(R.string.google_maps_key),
            language = getDeviceLanguage(activity)
        )
            .enqueue(object : Callback<DirectionResults> {
                override fun onResponse(call: Call<DirectionResults>, response: Response<DirectionResults>) {
                    val results = response.body()

                    // Nothing is drawn once the fragment has left its activity.
                    if (results != null && isAdded) {
                        Log.d("TAXI.LOG", "STATUS: " + results.status)
                        // Over the query limit, the route is asked again a second later.
                        if (results.status == OVER_QUERY_LIMIT) {
                            // The retry checks isAdded again because the fragment can detach
                            // during the one-second delay.
                            Handler().postDelayed({ if (isAdded) displayRoute(origin, destination) }, TimeUnit.SECONDS.toMillis(1))
                            return
                        }

                        // Cleared again in case another response drew a route while this one was
                        // in flight.
                        resetRoute()

                        // With these statuses the route stays cleared and the camera is left where
                        // it was.
                        if (results.status == ZERO_RESULTS || results.status == NOT_FOUND) {
                            // No route found.

                        } else {

                            // Starts empty so a response without routes skips the leg loop.
                            var legs: List<Leg>? = emptyList<Leg>()

                            // Route Found
                            if (results.routes != null && results.routes!!.isNotEmpty()) {
                                // Polylines List
                                polyline = results.routes!![0].overview_polyline?.points

                                legs = results.routes!![0].legs
                            }

                            if (legs != null) {
                                // Duration and Distance
                                for (leg in legs) {
                                    // Each leg overwrites duration and distance, so with several
                                    // legs the last leg's texts remain.
                                    duration = leg.duration_in_traffic?.text.toString()

                                    // Case-insensitive replaces swap the text_minutes and
                                    // text_hour words for their short forms text_min and text_h.
                                    if (duration.contains(getString(R.string.text_minutes), true))
                                        duration = duration.replace(getString(R.string.text_minutes), getString(R.string.text_min), true)

                                    if (duration.contains(getString(R.string.text_hour), true))
                                        duration = duration.replace(getString(R.string.text_hour), getString(R.string.text_h), true)

                                    distance = leg.distance?.text.toString()

                                    activityCustomInfoContents?.let {
                                        it.findViewById<TextView>(R.id.info_window_text_time_distance).text = duration
                                    }
                                    markerPassenger?.showInfoWindow()
                                    markerDestination?.showInfoWindow()
                                }
                            }

                            // Start the deserialization
                            polyLines = PolyUtil.decode(polyline)

                            // Create a polyline using the list
                            lineOptions
                                .color(Color.parseColor("#267788"))
                                .width(9F)
                                .addAll(polyLines)

                            // The bounds cover every route point, the origin marker when present,
                            // and the destination marker, or the passenger marker when there is no
                            // destination.
                            val latLngBounds = LatLngBounds.Builder()

                            for (latLng in polyLines) {
                                latLngBounds.include(latLng)
                            }

                            if (markerOrigin != null)
                                latLngBounds.include(markerOrigin?.position ?: markerDriver?.position)

                            if (markerDestination != null)
                                    latLngBounds.include(markerDestination!!.position)
                            else if (markerPassenger != null)
                                    latLngBounds.include(markerPassenger!!.position)

                            val bounds = latLngBounds.build()

                            // Padding is 15% of the screen width, so a 1080 px wide screen leaves
                            // 162 px; the full screen size is given as the map area.
                            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
                                    resources.displayMetrics.widthPixels,
                                    resources.displayMetrics.heightPixels,
                                    (resources.displayMetrics.widthPixels * 0.15).toInt())

                            // The polyline is added before the camera animates to its bounds.
                            polylineRoute = mMap.addPolyline(lineOptions)
                            mMap.animateCamera(cameraUpdate)
                        }
                    }
                }

                // A failed request only logs; the route stays cleared by the earlier resetRoute.
                override fun onFailure(call: Call<DirectionResults>?, t: Throwable?) {
                    Log.e("SPTaxi", "Ocorreu uma falha ao realizar o processamento de rota")
                }
            })
    }

    /**
     * When the timer finishes with no race and no destination it sends the position and restarts
     * itself, which makes the report periodic; once a race or destination exists it stops and
     * removes the taxi car markers.
     */
    private fun waitSendLocation() {
        // Runs for TIMER_SEND_LOCATION ms; the 1000 ms tick does nothing, only onFinish acts.
        countDownTimer = object : CountDownTimer(TIMER_SEND_LOCATION, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // not used
                }

                override fun onFinish() {
                    val passenger = mRealm.where(Passenger::class.java).findFirst()
                    if (passenger != null) {
                        val passengerCopy = mRealm.copyFromRealm(passenger)
                        if (WITHOUT_RACE == passengerCopy.currentRace.statusId &&
                            passengerCopy.currentRace.geolocationData.destination.formattedAddress.isEmpty()
                        ) {
                            sendLocation()
                            // start() runs the same timer again from its full duration.
                            countDownTimer.start()
                        } else {
                            countDownTimer.cancel()
                            clearListMarkerTaxiCar()
                        }
                    }
                }
            }.start()
    }

    private fun startActivityGpsNotPermission() {
        // The connection is closed before the permission screen opens.
        closeConnection()
        AnkoInternals.internalStartActivity(activity, GpsNotPermissionActivity::class.java, emptyArray())
    }

    private fun clearListMarkerTaxiCar() {
        // Markers are taken off the map before the list is emptied, and the field then gets a new
        // list.
        listMarkerTaxiCar.forEach{ it.remove() }
        listMarkerTaxiCar.clear()
        listMarkerTaxiCar = ArrayList()
    }

    private fun changeVisibilityMarkersTaxiCar() {
        // A non-empty destination label means a destination is chosen, so the timer that refreshes
        // taxi cars stops and their markers are removed.
        if (activity.findViewById<TextView>(R.id.label_address_destination) != null &&
                activity.findViewById<TextView>(R.id.label_address_destination).text.isNotEmpty()) {
            if (::countDownTimer.isInitialized) {
                countDownTimer.cancel()
            }
            clearListMarkerTaxiCar()
        }
    }

    private fun resetRoute() {
        // A fresh PolylineOptions is needed because addAll appends to whatever points it already
        // holds.
        lineOptions = PolylineOptions()
        polyline = ""
        polyLines = emptyList()

        polylineRoute?.remove()
        polylineRoute = null
    }

    /**
     * Reports the position only with permission, no race and no destination; a stored origin is
     * sent when present, and the device location only when both stored coordinates are empty.
     */
    private fun sendLocation(){
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Inside apply the Context is the receiver, so this in
            // getFusedLocationProviderClient(this) is the Context; with no context nothing is
            // sent.
            context?.apply {
                val passenger = mRealm.where(Passenger::class.java).findFirst()

                if (passenger != null) {
                    val passengerCopy = mRealm.copyFromRealm(passenger)

                    if (WITHOUT_RACE == passengerCopy.currentRace.statusId &&
                        passengerCopy.currentRace.geolocationData.destination.formattedAddress.isEmpty()
                    ) {
                        val sendModel = SendModel()

                        sendModel.statusId = UPDATE_MY_POSITION_ON_SERVER

                        if (passengerCopy.currentRace.geolocationData.origin.position.lat == "" &&
                            passengerCopy.currentRace.geolocationData.origin.position.lng == ""
                        ) {

                            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

                            // The listener fills mLastKnownLocation for a later call; this call
                            // uses the value already stored and sends nothing if there is none.
                            fusedLocationClient.lastLocation
                                .addOnSuccessListener { location: Location? ->
                                    if (location != null) {
                                        mLastKnownLocation = location
                                    }
                            }

                            if (mLastKnownLocation != null) {
                                position.lat = mLastKnownLocation!!.latitude.toString()
                                position.lng = mLastKnownLocation!!.longitude.toString()

                                sendModel.payload = position

                                // SendModel is serialized with Jackson, carrying
                                // UPDATE_MY_POSITION_ON_SERVER as statusId and the shared Position
                                // as payload.
                                val payload = ObjectMapper().writeValueAsString(sendModel)
                                // The one-argument call resolves to the imported sendLocation
                                // extension taking the JSON text, not to this no-argument method.
                                sendLocation(payload)
                            }
                        } else {
                            position.lat = passengerCopy.currentRace.geolocationData.origin.position.lat
                            position.lng = passengerCopy.currentRace.geolocationData.origin.position.lng

                            sendModel.payload = position

                            val payload = ObjectMapper().writeValueAsString(sendModel)
                            sendLocation(payload)
                        }
                    }
                }
            }
        }
    }
}
