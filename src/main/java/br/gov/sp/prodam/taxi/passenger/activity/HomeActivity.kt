/*
 * Runs the passenger home screen. On resume it checks location permission and GPS, then shows the
 * map fragment. It also turns status events from the EventBus into map updates, stored race state
 * and the fragment shown in the request-taxi frame. onStatusEvent is the hub: each status id picks
 * a branch that parses the event JSON with Jackson, copies the stored Passenger out of Realm,
 * edits the unmanaged copy and writes it back in a transaction, then posts MapsEvents or swaps
 * fragments. An ABOUT_ME event is fed back into the same method with the current race's status.
 * The EventBus subscription lasts from onStart to onStop, the GPS receiver from onCreate to
 * onDestroy, and onPause disconnects the MQTT chat client.
 */
package br.gov.sp.prodam.taxi.passenger.activity

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.widget.TextView

import br.gov.sp.prodam.taxi.passenger.BuildConfig
import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.constants.ABOUT_ME
import br.gov.sp.prodam.taxi.passenger.constants.ADD_MARKER_DESTINATION
import br.gov.sp.prodam.taxi.passenger.constants.ADD_MARKER_TAXI_CAR
import br.gov.sp.prodam.taxi.passenger.constants.CLEAR_LIST_TAXI_CARS
import br.gov.sp.prodam.taxi.passenger.constants.CLEAR_MAP
import br.gov.sp.prodam.taxi.passenger.constants.CLOSE_ALERT
import br.gov.sp.prodam.taxi.passenger.constants.CLOSE_DIALOG
import br.gov.sp.prodam.taxi.passenger.constants.DRAW_ROUTE
import br.gov.sp.prodam.taxi.passenger.constants.DRIVER_CANCELED_RACE
import br.gov.sp.prodam.taxi.passenger.constants.DRIVER_CHANGE_DESTINATION
import br.gov.sp.prodam.taxi.passenger.constants.DRIVER_LOCATION
import br.gov.sp.prodam.taxi.passenger.constants.DRIVER_ON_THE_WAY
import br.gov.sp.prodam.taxi.passenger.constants.DRIVER_UNAVAILABLE
import br.gov.sp.prodam.taxi.passenger.constants.FINISHED_RACE
import br.gov.sp.prodam.taxi.passenger.constants.MARKER_TAXI_CAR
import br.gov.sp.prodam.taxi.passenger.constants.NO_RACE_YET
import br.gov.sp.prodam.taxi.passenger.constants.OPEN_RACE
import br.gov.sp.prodam.taxi.passenger.constants.PERMISSIONS_REQUEST_CODE
import br.gov.sp.prodam.taxi.passenger.constants.RACE
import br.gov.sp.prodam.taxi.passenger.constants.RACE_IN_PROGRESS
import br.gov.sp.prodam.taxi.passenger.constants.RACE_IN_PROGRESS_TAG
import br.gov.sp.prodam.taxi.passenger.constants.RATING_DIALOG_KEY
import br.gov.sp.prodam.taxi.passenger.constants.RATING_FRAGMENT_KEY
import br.gov.sp.prodam.taxi.passenger.constants.RATING_RACE
import br.gov.sp.prodam.taxi.passenger.constants.SCREEN_ERROR
import br.gov.sp.prodam.taxi.passenger.constants.SHOW_PAGE_ERROR_SEND_MESSAGE
import br.gov.sp.prodam.taxi.passenger.constants.SHOW_PAGE_RECEIVE_MESSAGE
import br.gov.sp.prodam.taxi.passenger.constants.UNAUTHORIZED
import br.gov.sp.prodam.taxi.passenger.constants.UPDATE_MARKER_DRIVER
import br.gov.sp.prodam.taxi.passenger.constants.WITHOUT_RACE
import br.gov.sp.prodam.taxi.passenger.event.MapsEvent
import br.gov.sp.prodam.taxi.passenger.event.MessageEvent
import br.gov.sp.prodam.taxi.passenger.event.ReceiveMessageEvent
import br.gov.sp.prodam.taxi.passenger.event.SnackEvent
import br.gov.sp.prodam.taxi.passenger.event.StatusEvent
import br.gov.sp.prodam.taxi.passenger.extension.closeAlert
import br.gov.sp.prodam.taxi.passenger.extension.closeDialog
import br.gov.sp.prodam.taxi.passenger.extension.closeSendMessageDialogFragment
import br.gov.sp.prodam.taxi.passenger.extension.createActionBarTransparent
import br.gov.sp.prodam.taxi.passenger.extension.hasDialogVisible
import br.gov.sp.prodam.taxi.passenger.extension.hideLoading
import br.gov.sp.prodam.taxi.passenger.extension.postMarkerEvent
import br.gov.sp.prodam.taxi.passenger.extension.removeRace
import br.gov.sp.prodam.taxi.passenger.extension.showDialog
import br.gov.sp.prodam.taxi.passenger.extension.showDialogSuccess
import br.gov.sp.prodam.taxi.passenger.extension.showDialogWarning
import br.gov.sp.prodam.taxi.passenger.extension.snackSuccess
import br.gov.sp.prodam.taxi.passenger.extension.startActivityGpsNotPermission
import br.gov.sp.prodam.taxi.passenger.extension.startActivityGpsUnavailable
import br.gov.sp.prodam.taxi.passenger.extension.createNewPassengerIfNotExists
import br.gov.sp.prodam.taxi.passenger.extension.createViewWithoutRace
import br.gov.sp.prodam.taxi.passenger.extension.closeConnection
import br.gov.sp.prodam.taxi.passenger.fragment.CancelFragment
import br.gov.sp.prodam.taxi.passenger.fragment.DriverOnTheWayFragment
import br.gov.sp.prodam.taxi.passenger.fragment.MapsFragment
import br.gov.sp.prodam.taxi.passenger.fragment.RaceInProgressFragment
import br.gov.sp.prodam.taxi.passenger.fragment.RatingFragment
import br.gov.sp.prodam.taxi.passenger.fragment.RequestTaxiFragment
import br.gov.sp.prodam.taxi.passenger.model.Passenger
import br.gov.sp.prodam.taxi.passenger.model.PaymentMethod
import br.gov.sp.prodam.taxi.passenger.model.PaymentMethodEnum
import br.gov.sp.prodam.taxi.passenger.model.Position
import br.gov.sp.prodam.taxi.passenger.model.Race
import br.gov.sp.prodam.taxi.passenger.model.TaxiCar
import br.gov.sp.prodam.taxi.passenger.model.SendDataMqtt
import br.gov.sp.prodam.taxi.passenger.mqtt.PahoMqttClient

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.maps.model.LatLng

import io.realm.Realm

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.internals.AnkoInternals

class HomeActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate and unregistered in onDestroy. Both calls must stay paired, or the
     * receiver leaks or unregisterReceiver throws.
     */
    private lateinit var gpsReceiver: BroadcastReceiver
    /**
     * Set in onCreate before onResume reads it, so the GPS check in onResume can rely on it being
     * initialised.
     */
    private lateinit var locationManager: LocationManager

    /**
     * One instance is kept for the activity's life. onResume and the permission result both
     * replace frame_maps with this same object.
     */
    private val mapsFragment = MapsFragment()
    /**
     * Only ever removed, in the RATING_RACE branch. Nothing in this class adds it.
     */
    private val requestTaxiFragment = RequestTaxiFragment()
    /**
     * Replaced with a fresh instance on every RACE_IN_PROGRESS event. FINISHED_RACE later finds
     * that instance through RACE_IN_PROGRESS_TAG, not through this field.
     */
    private var raceInProgressFragment = RaceInProgressFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Fades in over the previous screen instead of using the default activity transition.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)

        createActionBarTransparent()

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Fires on every provider change, but only acts when the GPS provider has been turned off.
        // Turning GPS on, or toggling other providers, leaves the screen as it is.
        gpsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.d("TAXI.LOG", LocationManager.PROVIDERS_CHANGED_ACTION)
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    this@HomeActivity.startActivityGpsUnavailable()
                }
            }

        }
        // Registered once per activity instance. The matching unregister is in onDestroy, not
        // onPause, so the receiver also fires while the activity is in the background.
        registerReceiver(gpsReceiver, IntentFilter("android.location.PROVIDERS_CHANGED"))

        // Opens Realm only to log the file path and closes it at once. No data is read here.
        val realm = Realm.getDefaultInstance()//Get Realm instance
        Log.d("", "path: ${realm.path}")
        realm.close()

        // Shows the build's version name with a "v" prefix, for example "v2.3.1" when VERSION_NAME
        // is "2.3.1".
        findViewById<TextView>(R.id.text_view_version).text = "v" + BuildConfig.VERSION_NAME
    }

    override fun onResume() {
        super.onResume()

        // Runs on every return to the screen, so revoking permission or disabling GPS while away
        // sends the user to the matching screen. The permission check comes first, because the GPS
        // check alone would pass without permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            startActivityGpsNotPermission()
        } else {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                startActivityGpsUnavailable()
            } else {
                //Cria uma nova linha Passenger no banco de dados, caso seja o primeiro acesso
                createNewPassengerIfNotExists()

                // commitAllowingStateLoss is used because onResume can run after state has been
                // saved. A plain commit at that point would throw IllegalStateException.
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.frame_maps, mapsFragment)
                    .commitAllowingStateLoss()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Subscriber methods receive events only between onStart and onStop. Events posted while
        // the activity is stopped are not delivered here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen drops the chat connection. The DRIVER_ON_THE_WAY branch only sets the
        // callback on whatever client getMqttClient returns.
        PahoMqttClient.instance.disconnectMqttClient()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(gpsReceiver)
    }

    override fun onBackPressed() {
        // Ends the activity instead of walking back through the fragment back stack.
        finish()
    }

    /**
     * Runs on the main thread whatever thread posted the event, because fragments and views are
     * touched throughout. Each call opens its own Realm instance and closes it at the end. The
     * recursive ABOUT_ME call therefore opens and closes a nested instance of its own.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStatusEvent(statusEvent: StatusEvent) {
        // Used by every branch to read the single Passenger row through findFirst and to write
        // changes. It is closed after the when block.
        val realm = Realm.getDefaultInstance()
        /**
         * An ObjectMapper instance
         */
        val mapper = ObjectMapper()
        // The raw JSON text of the event. Each branch parses it into its own shape: Passenger, a
        // TaxiCar list, a Position subtree or a Race.
        val json = statusEvent.json

        // Called for every event, including the replayed one from ABOUT_ME, so any loading
        // indicator is dismissed whatever the status.
        hideLoading(supportFragmentManager)

        when (statusEvent.id) {

            // Syncs the locally stored Passenger with the server's copy. If no Passenger row
            // exists yet, the event is ignored, because every write below needs the stored row.
            ABOUT_ME -> {

                /*************************************************************/
                /*** Abaixo é atualizada a classe Passenger no lado Client ***/
                /*************************************************************/

                val passengerEventChannel = mapper.readValue(json, Passenger::class.java)

                // Edits are made on an unmanaged copy from copyFromRealm, so fields can be changed
                // outside a transaction and written back in one step with copyToRealmOrUpdate.
                val passenger = realm.where(Passenger::class.java).findFirst()

                if (passenger != null) {
                    val unmanagedPassenger = realm.copyFromRealm(passenger)

                    // Makes sure a payment method object exists before its fields are set below,
                    // so the safe calls on the next lines always reach a real object.
                    if (unmanagedPassenger.associatedPaymentMethod == null) {
                        unmanagedPassenger.associatedPaymentMethod = PaymentMethod()
                    }

                    // Maps the server's pindex through PaymentMethodEnum.from. Both the stored
                    // pindex and the stored name come from the enum, not from the event's own
                    // name.
                    if (passengerEventChannel.associatedPaymentMethod != null) {
                        val paymentMethodEnum = PaymentMethodEnum.from(passengerEventChannel.associatedPaymentMethod!!.pindex)
                        unmanagedPassenger.associatedPaymentMethod?.pindex = paymentMethodEnum.index
                        unmanagedPassenger.associatedPaymentMethod?.name = paymentMethodEnum.description
                    }

                    //Sem corrida em andamento (status 99 ou 0)
                    if (passengerEventChannel.currentRace.statusId == WITHOUT_RACE || passengerEventChannel.currentRace.statusId == NO_RACE_YET) {

                        // No race is running, so only the passenger and payment data are saved and
                        // the idle view is rebuilt. Any stored currentRace is left as it was.
                        realm.executeTransaction { bgRealm ->
                            //createOrUpdate all modified under PK Passenger
                            bgRealm.copyToRealmOrUpdate(unmanagedPassenger)
                        }

                        createViewWithoutRace(supportFragmentManager)

                    } else {

                        // Takes the server's whole currentRace before saving, so the branch
                        // reached by the replay below finds matching data in Realm.
                        unmanagedPassenger.currentRace = passengerEventChannel.currentRace

                        realm.executeTransaction { bgRealm ->
                            //createOrUpdate all modified under PK Passenger
                            bgRealm.copyToRealmOrUpdate(unmanagedPassenger)
                        }

                        // Replays the race as its own status event. For example, a currentRace
                        // with statusId RACE_IN_PROGRESS runs the RACE_IN_PROGRESS branch with the
                        // currentRace subtree as its JSON. isAboutMe marks the event as replayed.
                        val currentRaceEvent = StatusEvent()
                        // The JSON is parsed again as a tree only to pull out the currentRace
                        // subtree as raw JSON text for the replayed event.
                        val rootNode = ObjectMapper().readTree(json)
                        currentRaceEvent.id = passengerEventChannel.currentRace.statusId
                        currentRaceEvent.json = rootNode.get("currentRace").toString()
                        currentRaceEvent.isAboutMe = true
                        onStatusEvent(currentRaceEvent)
                    }

                }
            }

            /************************************************************/
            /********************* STATUS 1 *****************************/
            /************************************************************/
            MARKER_TAXI_CAR -> {

                /***************************************************/
                /***** CONSTRÓI E INSERI O TÁXI NO MARK MAP ********/
                /***************************************************/

                if (!statusEvent.isAboutMe) {

                    //Limpando os Marcadores
                    EventBus.getDefault().post(
                        MapsEvent(CLEAR_LIST_TAXI_CARS)
                    )

                    // Builds a Jackson collection type so the JSON array turns into TaxiCar
                    // objects rather than maps.
                    val typeReference = mapper.typeFactory.constructCollectionType(
                            ArrayList::class.java, TaxiCar::class.java)

                    // Existing taxi markers were cleared just above, so the map shows only this
                    // latest list. The whole branch is skipped for events replayed from ABOUT_ME.
                    val taxiCarList = mapper.readValue(json, typeReference) as ArrayList<TaxiCar>

                    // At most ten markers are drawn. With 15 cars the first 10 are posted; with 3
                    // cars all 3 are posted. The order is the order of the JSON array.
                    val qtdTaxiCar = if (taxiCarList.size > 10) {
                        10
                    } else {
                        taxiCarList.size
                    }

                    // With an empty list no ADD_MARKER_TAXI_CAR event is posted, and the map stays
                    // cleared.
                    if (taxiCarList.isNotEmpty()) {
                        for (j in 0 until qtdTaxiCar) {
                            val taxiCar = taxiCarList[j]
                            EventBus.getDefault().post(MapsEvent(ADD_MARKER_TAXI_CAR, taxiCar = taxiCar))
                        }
                    }
                }
            }

            /************************************************************/
            /********************* STATUS 2 *****************************/
            /************************************************************/
            DRIVER_LOCATION -> {

                /**==============================================================
                 * Obtem a posição do táxi enviada pelo Socket
                 * e troca o marcador no mapa.
                 ==============================================================*/
                val rootNode = ObjectMapper().readTree(json)
                // Only the position subtree is used. It is turned back into a string and bound to
                // Position, and the rest of the payload is ignored.
                val positionJson = rootNode.get("position").toString()
                val position = mapper.readValue(positionJson, Position::class.java)

                val latLng = LatLng(position.lat.toDouble(), position.lng.toDouble())

                // Asks the map to move the driver marker. This activity keeps no stored copy of
                // the driver's position.
                EventBus.getDefault().post(MapsEvent(UPDATE_MARKER_DRIVER, latLng = latLng))
            }

            /************************************************************/
            /********************* STATUS 3 *****************************/
            /************************************************************/
            DRIVER_UNAVAILABLE -> {
                // Closes any open dialog first, so the success dialog shown below does not sit on
                // top of a stale one.
                closeDialog(supportFragmentManager)

                // Passes WITHOUT_RACE, the status the check in the ABOUT_ME branch reads as "no race in
                // progress".
                removeRace(realm, WITHOUT_RACE)

                // Rebuilds the idle request view after the stored race is cleared.
                createViewWithoutRace(supportFragmentManager)

                // The last argument, 10L, is passed on to showDialogSuccess.
                val msg = getString(R.string.success_driver_unavailable)
                showDialogSuccess(
                    supportFragmentManager,
                    msg, true,
                    false,
                    10L
                )
            }

            /************************************************************/
            /********************* STATUS 4 *****************************/
            /************************************************************/
            DRIVER_CANCELED_RACE -> {

                /*************************************************************/
                /*** Recebe a msg que o Condutor cancelou a Corrida ***/
                /*************************************************************/
                PahoMqttClient.instance.disconnectMqttClient()
                // The chat ends with the race, so the MQTT client is disconnected and any open
                // send-message dialog is closed before the race is cleared.
                closeSendMessageDialogFragment(supportFragmentManager)
                closeDialog(supportFragmentManager)
                // Same clean-up as DRIVER_UNAVAILABLE: stored race reset to WITHOUT_RACE, then the
                // idle view is rebuilt.
                removeRace(realm, WITHOUT_RACE)
                createViewWithoutRace(supportFragmentManager)

                // The last argument, 10L, is passed on to showDialogSuccess, as in
                // DRIVER_UNAVAILABLE.
                val msg = getString(R.string.success_driver_cancel)
                showDialogSuccess(
                    supportFragmentManager,
                    msg, true,
                    false,
                    10L
                )
            }

            /************************************************************/
            /********************* STATUS 5 *****************************/
            /************************************************************/
            DRIVER_CHANGE_DESTINATION -> {

                // Only the destination part of the incoming race is read. The stored origin is
                // kept and reused for the route below.
                val race = mapper.readValue(json, Race::class.java)
                val passenger = realm.where(Passenger::class.java).findFirst()

                if (passenger != null) {
                    // Changes go on an unmanaged copy, so they happen outside a transaction.
                    val clonePassenger = realm.copyFromRealm(passenger)

                    val currentRace = clonePassenger.currentRace
                    // Sets the status on the copy. Only the destination object is written back at
                    // the end.
                    currentRace.statusId = DRIVER_CHANGE_DESTINATION
                    // The address text and both coordinates are copied field by field into the
                    // existing stored destination object.
                    currentRace.geolocationData
                        .destination.formattedAddress = race.geolocationData
                        .destination.formattedAddress

                    currentRace.geolocationData.destination.position.lat =
                        race.geolocationData.destination.position.lat

                    currentRace.geolocationData.destination.position.lng =
                        race.geolocationData.destination.position.lng

                    // The driver card is shown only once a driver accepted; while waiting there is none.
                    findViewById<TextView>(R.id.tv_card_driver_formattedAddress)
                        ?.text = clonePassenger.currentRace.geolocationData
                        .destination.formattedAddress

                    //POST marker
                    postMarkerEvent(ADD_MARKER_DESTINATION, clonePassenger.currentRace.geolocationData
                        .destination)

                    //POST Rota. Desenha a rota
                    EventBus.getDefault().post(MapsEvent(DRAW_ROUTE,
                        origin = clonePassenger.currentRace.geolocationData
                            .origin.position,
                        destination = clonePassenger.currentRace.geolocationData
                            .destination.position))

                    // Saves only the destination object with copyToRealmOrUpdate, after the marker
                    // and route events have been posted.
                    realm.executeTransaction { bgRealm ->
                        bgRealm.copyToRealmOrUpdate(
                            clonePassenger.currentRace.geolocationData.destination)
                    }
                }
            }

            /************************************************************/
            /********************* STATUS 10 *****************************/
            /************************************************************/
            OPEN_RACE -> {

                /*************************************************************/
                /*** Célula de procura pelo Condutor ***/
                /*************************************************************/
                val race = mapper.readValue(json, Race::class.java)
                // Without a stored Passenger nothing happens: no CancelFragment and no warning
                // dialog.
                val passenger = realm.where(Passenger::class.java).findFirst()

                if (passenger != null) {
                    val clonePassenger = realm.copyFromRealm(passenger)

                    val currentRace = clonePassenger.currentRace
                    // Records that the request is open and a driver is being searched for, so the
                    // stored state matches the screen shown below.
                    currentRace.statusId = OPEN_RACE

                    // Saves only the currentRace object, not the whole passenger.
                    realm.executeTransaction { bgRealm ->
                        //createOrUpdate all modified under PK Passenger
                        bgRealm.copyToRealmOrUpdate(clonePassenger.currentRace)
                    }

                    val bundle = Bundle()
                    // The race is handed to CancelFragment under the RACE key, so Race must be
                    // Serializable for putSerializable.
                    bundle.putSerializable(RACE, race)
                    // The cancel screen takes the place of whatever fragment is in
                    // frame_request_taxi.
                    val fragmentCancel = CancelFragment()
                    fragmentCancel.arguments = bundle

                    // Uses a plain commit, unlike onResume, so this throws IllegalStateException
                    // if state has already been saved.
                    supportFragmentManager
                        .beginTransaction()
                        .replace(br.gov.sp.prefeitura.sptaxi.passenger.R.id.frame_request_taxi,
                            fragmentCancel)
                        .commit()

                    // Shows a warning dialog with 60L as its last argument, while the search for a
                    // driver goes on.
                    val msg = getString(R.string.warning_finding_drivers)
                    showDialogWarning(
                        supportFragmentManager,
                        msg, true,
                        true,
                        60L
                    )
                }
            }

            /************************************************************/
            /********************* STATUS 11 *****************************/
            /************************************************************/
            DRIVER_ON_THE_WAY -> {

                //Limpando os Marcadores
                EventBus.getDefault().post(MapsEvent(CLEAR_MAP))

                // Drops the "finding drivers" dialog from OPEN_RACE now that a driver has
                // accepted.
                closeDialog(supportFragmentManager)

                val race = mapper.readValue(json, Race::class.java)
                val passenger = realm.where(Passenger::class.java).findFirst()

                if (passenger != null) {
                    val clonePassenger = realm.copyFromRealm(passenger)

                    val currentRace = clonePassenger.currentRace//Puxa a Race do Usuário
                    currentRace.statusId = DRIVER_ON_THE_WAY

                    // Driver details are copied field by field into the stored race's existing
                    // driver object instead of replacing that object.
                    val driver = currentRace.driver
                    driver.taxiDriverId = race.driver.taxiDriverId
                    driver.displayName = race.driver.displayName
                    driver.phoneNumber = race.driver.phoneNumber
                    driver.carModel = race.driver.carModel
                    driver.carColor = race.driver.carColor
                    driver.carLicensePlate = race.driver.carLicensePlate
                    driver.average = race.driver.average
                    driver.photo = race.driver.photo

                    driver.addressAcceptedRace.formattedAddress =
                        race.driver.addressAcceptedRace.formattedAddress

                    driver.addressAcceptedRace.position.lat = race.driver.addressAcceptedRace.position.lat
                    driver.addressAcceptedRace.position.lng = race.driver.addressAcceptedRace.position.lng

                    driver.addressAcceptedRace.typedAddress = race.driver.addressAcceptedRace.typedAddress


                    // Stores the chat topics, credentials and connection URL. These values are
                    // saved in Realm with the race.
                    currentRace.chatData.setReadTopic(race.chatData.getReadTopic())
                    currentRace.chatData.setWriteTopic(race.chatData.getWriteTopic())
                    currentRace.chatData.getAuthData().setUser(race.chatData.getAuthData().getUser())
                    currentRace.chatData.getAuthData().setPassword(race.chatData.getAuthData().getPassword())
                    currentRace.chatData.setConnURL(race.chatData.getConnURL())

                    // The race is saved before the MQTT client is fetched below.
                    realm.executeTransaction { bgRealm ->
                        //createOrUpdate all modified under PK Passenger
                        bgRealm.copyToRealmOrUpdate(clonePassenger.currentRace)
                    }

                    // If this returns null, the callback is not set but DriverOnTheWayFragment is
                    // still shown below.
                    val mqttClient = PahoMqttClient.instance.getMqttClient(applicationContext)

                    if (mqttClient != null) {
                        // Incoming chat traffic is forwarded as EventBus events, so subscribers
                        // running in ThreadMode.MAIN get it on the main thread.
                        mqttClient.setCallback(object : MqttCallbackExtended {
                            override fun connectComplete(b: Boolean, s: String) {
                                Log.i("TAXI.LOG", "connectComplete: $s")
                            }

                            override fun connectionLost(throwable: Throwable?) {
                                Log.e("TAXI.LOG", "connectionLost: ${throwable?.message}", throwable)
                            }

                            // Any exception from this method propagates to the Paho client, for
                            // example JSON that cannot be parsed.
                            @Throws(Exception::class)
                            override fun messageArrived(s: String, mqttMessage: MqttMessage) {
                                Log.i("TAXI.LOG", "messageArrived: S: $s, mqttMessage: $mqttMessage")

                                val objectMapper = ObjectMapper()

                                // The payload must be a JSON object holding messageCode (read as
                                // an int) and messageText. Jackson's get returns null for a field
                                // that is absent.
                                val rootNode = objectMapper.readTree(mqttMessage.toString())
                                val codeMessage = rootNode.get("messageCode").intValue()
                                val textMessage = rootNode.get("messageText").textValue()

                                val sendDataMqtt = SendDataMqtt(
                                    codeMessage,
                                    textMessage
                                )

                                // Posted for subscribers to show the received message. This
                                // activity has no handler for ReceiveMessageEvent.
                                EventBus.getDefault().post(
                                    ReceiveMessageEvent(
                                        SHOW_PAGE_RECEIVE_MESSAGE,
                                        sendDataMqtt
                                    )
                                )
                            }

                            // A null token is taken as a failed send, and an error page event is
                            // posted. A non-null token is only logged.
                            override fun deliveryComplete(iMqttDeliveryToken: IMqttDeliveryToken?) {
                                Log.i("TAXI.LOG", "deliveryComplete: IMqttDeliveryToken: $iMqttDeliveryToken")
                                if (iMqttDeliveryToken == null) {
                                    EventBus.getDefault().post(ReceiveMessageEvent(SHOW_PAGE_ERROR_SEND_MESSAGE))
                                }
                            }
                        })

                    }

                    // The on-the-way screen replaces the cancel screen from OPEN_RACE in the same
                    // frame.
                    supportFragmentManager
                        .beginTransaction()
                        .replace(br.gov.sp.prefeitura.sptaxi.passenger.R.id.frame_request_taxi,
                            DriverOnTheWayFragment())//Condutor à Caminho
                        .commit()
                }
            }

            /************************************************************/
            /********************* STATUS 12 *****************************/
            /************************************************************/
            RACE_IN_PROGRESS -> {

                val passenger = realm.where(Passenger::class.java).findFirst()
                val race = mapper.readValue(json, Race::class.java)

                // The event is parsed before this check, so a bad payload fails even when no
                // Passenger is stored.
                if (passenger != null) {

                    val clonePassenger = realm.copyFromRealm(passenger)

                    val currentRace = clonePassenger.currentRace
                    currentRace.statusId = RACE_IN_PROGRESS//Corrida em Progresso

                    // Closes a leftover dialog only if one is showing.
                    if (hasDialogVisible(supportFragmentManager)) {
                        //close dialog
                        closeDialog(supportFragmentManager)
                    }

                    //Atualiza os Dados do Condutor
                    if(race.driver.displayName != "") {
                        // Runs only when the event carries a driver name. An empty displayName
                        // means the stored driver is kept, for example when the event is a
                        // replayed ABOUT_ME race.
                        val driver = currentRace.driver
                        driver.taxiDriverId = race.driver.taxiDriverId
                        driver.displayName = race.driver.displayName
                        driver.phoneNumber = race.driver.phoneNumber
                        driver.carModel = race.driver.carModel
                        driver.carColor = race.driver.carColor
                        driver.carLicensePlate = race.driver.carLicensePlate
                        driver.average = race.driver.average
                        driver.photo = race.driver.photo
                    }

                    //Atualiza os Dados de Endereço de Destino
                    if(race.geolocationData.destination.formattedAddress != "") {
                        // Runs only when the event carries a destination address. An empty address
                        // keeps the stored destination.
                        currentRace.geolocationData
                            .destination.formattedAddress = race.geolocationData
                            .destination.formattedAddress

                        currentRace.geolocationData.destination.position.lat =
                            race.geolocationData.destination.position.lat

                        currentRace.geolocationData.destination.position.lng =
                            race.geolocationData.destination.position.lng
                    }

                    //Atualiza os Dados de Endereço de Pickup
                    currentRace.geolocationData.origin
                        .formattedAddress = race.driver.geolocationData.origin.formattedAddress

                    // The pickup point is always taken from race.driver.geolocationData.origin,
                    // not from race.geolocationData.origin, and with no emptiness check.
                    currentRace.geolocationData.origin.position.lat =
                        race.driver.geolocationData.origin.position.lat

                    currentRace.geolocationData.origin.position.lng =
                        race.driver.geolocationData.origin.position.lng

                    //Atualiza os Dados de Endereço de Pickup para o Condutor
                    currentRace.driver.geolocationData.origin
                        .formattedAddress = race.driver.geolocationData.origin.formattedAddress

                    // The same pickup is mirrored into the driver's own geolocation origin, so
                    // both stored origins match.
                    currentRace.driver.geolocationData.origin.position.lat =
                        race.driver.geolocationData.origin.position.lat

                    currentRace.driver.geolocationData.origin.position.lng =
                        race.driver.geolocationData.origin.position.lng

                    // Saves only the currentRace object.
                    realm.executeTransaction { bgRealm ->
                        //createOrUpdate all modified under PK Passenger
                        bgRealm.copyToRealmOrUpdate(clonePassenger.currentRace)
                    }

                    // A new fragment is created each time so the tagged replace below always adds
                    // a fresh instance.
                    raceInProgressFragment = RaceInProgressFragment()

                    // The RACE_IN_PROGRESS_TAG tag is what FINISHED_RACE uses to find and remove
                    // this fragment.
                    supportFragmentManager
                        .beginTransaction()
                        .replace(br.gov.sp.prefeitura.sptaxi.passenger.R.id.frame_request_taxi,
                            raceInProgressFragment,
                            RACE_IN_PROGRESS_TAG)
                        .commit()
                }
            }

            /************************************************************/
            /********************* STATUS 13 *****************************/
            /************************************************************/
            FINISHED_RACE -> {

                // Looked up by tag, so the fragment is found even after the activity has been
                // recreated. If none is attached, the removal is skipped.
                val raceInProgressFrag = supportFragmentManager.findFragmentByTag(RACE_IN_PROGRESS_TAG)

                if (raceInProgressFrag != null) {
                    supportFragmentManager
                        .beginTransaction()
                        .remove(raceInProgressFrag)
                        .commit()
                }

                // Only the origin's formattedAddress is taken from the event. The driver and
                // destination stay as stored.
                val race = mapper.readValue(json, Race::class.java)
                val passenger = realm.where(Passenger::class.java).findFirst()

                if (passenger != null) {
                    val clonePassenger = realm.copyFromRealm(passenger)

                    val currentRace = clonePassenger.currentRace
                    currentRace.statusId = FINISHED_RACE//Corrida Finalizada
                    currentRace.geolocationData.origin.formattedAddress =
                        race.geolocationData.origin.formattedAddress
                    // Saves only the currentRace object, after statusId and the origin address are
                    // set.
                    realm.executeTransaction { bgRealm -> bgRealm.copyToRealmOrUpdate(currentRace) }

                    // The rating dialog gets the incoming race, not the stored one, as its
                    // argument.
                    showDialogRating(race)

                    //Limpando os Marcadores
                    EventBus.getDefault().post(MapsEvent(CLEAR_MAP))
                }
            }

            /************************************************************/
            /********************* STATUS 14 ****************************/
            /************************************************************/
            RATING_RACE -> {

                //Limpando os Marcadores de origem e destino.
                EventBus.getDefault().post(MapsEvent(CLEAR_MAP))

                //Removendo todos os marcadores no mapa.
                EventBus.getDefault().post(MapsEvent(CLEAR_LIST_TAXI_CARS))

                // Removes the request screen before the rating dialog appears.
                supportFragmentManager
                    .beginTransaction()
                    .remove(requestTaxiFragment)
                    .commit()

                val race = mapper.readValue(json, Race::class.java)
                // The same race update as RACE_IN_PROGRESS for the driver, but destination and
                // origin are not touched.
                val passenger = realm.where(Passenger::class.java).findFirst()

                if (passenger != null) {
                    val clonePassenger = realm.copyFromRealm(passenger)

                    val currentRace = clonePassenger.currentRace
                    currentRace.statusId = RATING_RACE//Atualiza o Status ID

                    //Atualiza os Dados do Condutor
                    if(race.driver.displayName != "") {
                        val driver = currentRace.driver
                        driver.taxiDriverId = race.driver.taxiDriverId
                        driver.displayName = race.driver.displayName
                        driver.phoneNumber = race.driver.phoneNumber
                        driver.carModel = race.driver.carModel
                        driver.carLicensePlate = race.driver.carLicensePlate
                        // A missing car colour is stored as an empty string.
                        driver.carColor = race.driver.carColor ?: ""
                        driver.average = race.driver.average
                        driver.photo = race.driver.photo
                    }

                    // Saves only the currentRace object.
                    realm.executeTransaction { bgRealm ->
                        //createOrUpdate all modified under PK Passenger
                        bgRealm.copyToRealmOrUpdate(clonePassenger.currentRace)
                    }

                    // If FINISHED_RACE already opened the rating dialog, showDialogRating finds it
                    // by tag and adds no second dialog.
                    showDialogRating(race)
                }
            }

            /************************************************************/
            /********************* STATUS 401 ****************************/
            /************************************************************/

            UNAUTHORIZED -> {
                // Wipes every Realm object, not just the race, so the next user starts from an
                // empty database.
                realm.executeTransaction { bgRealm ->
                    bgRealm.deleteAll()
                }

                // The connection is closed after the local data is cleared and before the login
                // screen starts.
                closeConnection()

                // Sends SCREEN_ERROR = true as an extra so LoginActivity can tell it was opened
                // after a rejected session. This activity is not finished here.
                startActivity(AnkoInternals.createIntent(this, LoginActivity::class.java, arrayOf(SCREEN_ERROR to true)))
            }

            else -> Log.e("TAXI.LOG", "onStatusEvent: O Status Id enviado pelo Socket não foi reconhecido. Socket ID: ${statusEvent.id}")
        }

        // Closes the instance opened at the top. Every branch falls through to this line.
        realm.close()
    }

    /**
     * Handles the answer to the PERMISSIONS_REQUEST_CODE request. Each permission is checked by
     * its index in the parallel permissions and grantResults arrays.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        Log.i("TAXI.LOG", "onRequestPermissionsResult")

        when (requestCode) {
            PERMISSIONS_REQUEST_CODE -> {
                // If request is cancelled, the result arrays are empty.
                for (permission in permissions.indices) {
                    // If grantResults is empty, every permission listed goes to the denied branch.
                    if (grantResults.isNotEmpty() && grantResults[permission] == PackageManager.PERMISSION_GRANTED) {
                        Log.i("TAXI.LOG", permissions[permission] + " - permission was granted. ")
                        if (permissions[permission] == Manifest.permission.ACCESS_FINE_LOCATION) {
                            Log.i("TAXI.LOG", "onRequestPermissionsResult - ACCESS_FINE_LOCATION: $requestCode")
                            // Fine location was just granted, so the map can now be shown. This
                            // uses a plain commit, unlike onResume.
                            supportFragmentManager
                                .beginTransaction()
                                .replace(R.id.frame_maps, mapsFragment)
                                .commit()
                        }
                    } else {
                        // Disable the functionality that depends on this permission.
                        Log.i("TAXI.LOG", permissions[permission] + " - permission denied! Disable the functionality that depends on this permission. ")

                        // Denying either fine or coarse location sends the user to the GPS
                        // permission screen.
                        if (permissions[permission] == Manifest.permission.ACCESS_FINE_LOCATION ||
                            permissions[permission] == Manifest.permission.ACCESS_COARSE_LOCATION) {

                            Log.i("TAXI.LOG", "onRequestPermissionsResult - ACCESS_FINE_LOCATION: $requestCode")

                            startActivityGpsNotPermission()
                        }

                        if (permissions[permission] == Manifest.permission.CALL_PHONE) {

                            Log.i("TAXI.LOG", "onRequestPermissionsResult - CALL_PHONE: $requestCode")
                            // The snackbar stays for 10000 ms. Its action opens this app's system
                            // settings page in a new task, where the call permission can be
                            // granted by hand.
                            Snackbar.make(findViewById(R.id.view_home), "Conceder ao SPTaxi permissão de ligação", 10000)
                                .setAction("Configuração") {
                                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        data = Uri.fromParts("package", packageName, null)
                                    }

                                    startActivity(intent)
                                }.show()
                        }
                    }
                }
                // Only PERMISSIONS_REQUEST_CODE is handled. Every other code is just logged.
                return
            }
            else -> {
                // Ignore all other requests.
                Log.i("TAXI.LOG", "onRequestPermissionsResult - Other code: $requestCode")
            }
        }
    }

    /**
     * Shows at most one rating dialog at a time. If a fragment with RATING_FRAGMENT_KEY is already
     * attached, the call does nothing, so FINISHED_RACE followed by RATING_RACE yields one dialog.
     */
    private fun showDialogRating(race: Race) {

        if (supportFragmentManager.findFragmentByTag(RATING_FRAGMENT_KEY) == null) {

            val transaction = supportFragmentManager.beginTransaction()
            val ratingFragment = RatingFragment()

            val bundle = Bundle()
            // The race is passed as a Serializable argument under RATING_DIALOG_KEY, so it
            // survives fragment recreation.
            bundle.putSerializable(RATING_DIALOG_KEY, race)
            ratingFragment.arguments = bundle

            // show(transaction, tag) commits the transaction itself.
            ratingFragment.show(transaction,RATING_FRAGMENT_KEY)
        }
    }

    /**
     * Runs on the main thread because it changes dialog fragments.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {

        // CLOSE_DIALOG closes the dialog and CLOSE_ALERT closes the alert. Any other character is passed through as
        // the dialog type.
        if (messageEvent.type == CLOSE_DIALOG) {
            closeDialog(supportFragmentManager)
        } else if (messageEvent.type == CLOSE_ALERT) {
            closeAlert(supportFragmentManager)
        } else {
            // Whatever type arrives is passed to showDialog together with the event's timeout,
            // timer and progress bar values.
            showDialog(
                supportFragmentManager,
                messageEvent.msg,//Frase principal do Dialog Fragment
                messageEvent.type,
                messageEvent.hasTimeout,
                messageEvent.timerInSeconds,//total duration in seconds
                messageEvent.hasProgressBar
            )
        }
    }

    /**
     * Overloads onMessageEvent; EventBus picks the method by the event's parameter type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(snackEvent: SnackEvent) {
        // Only id 1 shows the "connecting" snackbar. Any other id is ignored.
        if (snackEvent.id == 1) {
            snackSuccess(findViewById(R.id.view_home), getString(R.string.connecting))
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // An IllegalStateException thrown while saving state is caught and logged rather than
        // crashing the activity.
        try {
            super.onSaveInstanceState(outState)
        } catch (e: IllegalStateException) {
            Log.e("TAXI.LOG", "Error dismissing")
        }
    }

    /**
     * The back key is consumed here and never passed to super. Instead the whole task moves to the
     * background, which keeps the activity alive.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true)
            return true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }
}
