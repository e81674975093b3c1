package br.gov.sp.prodam.taxi.passenger

import android.Manifest
import android.app.Activity
import androidx.test.platform.app.InstrumentationRegistry
import android.content.ComponentName
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import br.gov.sp.prodam.taxi.passenger.activity.HomeActivity
import br.gov.sp.prodam.taxi.passenger.fragment.CancelFragment
import br.gov.sp.prodam.taxi.passenger.fragment.MapsFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import android.content.Intent
import android.os.Looper
import org.eclipse.paho.android.service.MqttService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import br.gov.sp.prodam.taxi.passenger.model.Passenger
import br.gov.sp.prodam.taxi.passenger.model.User
import com.fasterxml.jackson.databind.ObjectMapper
import io.realm.Realm
import java.io.File
import java.net.HttpURLConnection
import java.time.Duration
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Starts the stand-in servers (stubs/servers) on the ports the app's settings name, each test with
 * fresh state, and helps tests wait for the app's asynchronous calls.
 */
object StandIns {
    private val processes = mutableListOf<Process>()
    val serverUrl: String = System.getProperty("sptaxi.server.url")

    fun start(vararg backendArgs: String, mapsArgs: Array<String> = emptyArray()) {
        val dir = System.getProperty("stubs.dir")
        launch("$dir/backend.py", "--port", URL(serverUrl).port.toString(),
                "--mqtt-port", System.getProperty("sptaxi.mqtt.port"), *backendArgs)
        launch("$dir/maps.py", "--port", URL(BuildConfig.GOOGLE_MAPS_API_URL).port.toString(), *mapsArgs)
    }

    private fun launch(script: String, vararg args: String) {
        val process = ProcessBuilder("python3", script, *args).redirectError(File("target/stand-ins.log").apply { parentFile.mkdirs() })
                .start()
        processes += process
        val ready = process.inputStream.bufferedReader().readLine()
        check(ready != null && ready.contains("ready")) { "$script did not start: see target/stand-ins.log" }
    }

    fun serverRunning() = processes.isNotEmpty()

    /** Stops the chat's broker, which the backend started, as a broker outage would. */
    fun stopBroker() = processes.first().toHandle().descendants().forEach { it.destroy() }

    /**
     * The host's part: Robolectric binds no service by itself, so Paho's MqttService, created as
     * Android would create it, is handed to the app's bindService calls.
     */
    fun joinMqttService() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(MqttService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MqttService::class.java),
                service.onBind(Intent(app, MqttService::class.java)))
    }

    fun stop() {
        // Closed first: a socket that fails when its server goes retries 5 s later, in a later test.
        br.gov.sp.prodam.taxi.passenger.extension.closeConnection()
        processes.forEach { it.destroy(); it.waitFor(5, TimeUnit.SECONDS) }
        processes.clear()
    }

    /**
     * Runs the main looper until [done] holds, as the app's callbacks arrive from the servers; the
     * looper's clock moves on with the time waited, so the app's timers run as they would.
     */
    fun waitFor(seconds: Long = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Runs the main looper for [millis], as the app would run meanwhile. */
    fun pause(millis: Long) = System.currentTimeMillis().let { start -> waitFor { System.currentTimeMillis() - start > millis } }

    /** The user leaves the screen and Android destroys it, as with Back. */
    fun leave(activity: Activity) = InstrumentationRegistry.getInstrumentation().run {
        callActivityOnPause(activity)
        callActivityOnStop(activity)
        callActivityOnDestroy(activity)
    }

    /** Logs in at the backend as the login screen does and stores the user, as the app keeps it. */
    /** The stored passenger, copied out of the store. */
    fun passenger(): Passenger = Realm.getDefaultInstance().use { it.copyFromRealm(it.where(Passenger::class.java).findFirst()!!) }

    fun storeLoggedInUser(login: String = "maria.silva@example.com", password: String = "senha1234") {
        val connection = URL("$serverUrl/authentication/login").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("login=$login&password=$password".toByteArray()) }
        val user = ObjectMapper().readValue(connection.inputStream, User::class.java)
        user.login = login
        user.password = password
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { it.copyToRealmOrUpdate(user) } }
    }

    /** Calls the backend's REST API with the stored user's token, as the app would. */
    fun post(path: String, json: String): String =
            request(path, json, Realm.getDefaultInstance().use { it.where(User::class.java).findFirst()!!.token })

    /** Books a trip at the backend as the fares screen does, before the app is opened. */
    fun bookRace(from: String = "-23.5614,-46.6559", to: String = "-23.5874,-46.6576") {
        fun place(at: String) = at.split(",").let { """{"formattedAddress":"$at","position":{"lat":"${it[0]}","lng":"${it[1]}"}}""" }
        val trip = """"origin":${place(from)},"destination":${place(to)}"""
        val fare = ObjectMapper().readTree(post("races/getFares", """{$trip,"associatedPaymentMethod":{"pindex":1,"name":"Dinheiro"}}"""))[0]
        post("aboutme/setmypaymentmethod", """{"pindex":1,"name":"Dinheiro"}""")
        post("races/create", """{"geolocationData":{$trip},"raceDiscount":{"id":"${fare["id"].textValue()}","fare":"${fare["fare"].textValue()}","flag":"${fare["flag"].textValue()}"}}""")
    }

    val paulista = LatLng(-23.5614, -46.6559)

    fun moveDevice(to: LatLng) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = to.latitude; longitude = to.longitude; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * Opens Home as a logged-in passenger who allowed the location and has GPS on, with the device
     * at [device], and waits for the map.
     */
    fun openHome(device: LatLng? = paulista, login: String = "maria.silva@example.com", mapsArgs: Array<String> = emptyArray()): Pair<HomeActivity, GoogleMap> {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        device?.let { moveDevice(it) }
        if (!serverRunning()) {
            start(mapsArgs = mapsArgs)
            storeLoggedInUser(login)
        }
        joinMqttService()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        var map: GoogleMap? = null
        (home.supportFragmentManager.findFragmentById(R.id.frame_maps) as MapsFragment).getMapAsync { map = it }
        waitFor { map != null }
        return home to map!!
    }

    /** Opens Home with a race booked at the backend beforehand, and waits for the waiting screen. */
    fun openWaiting(): Pair<HomeActivity, GoogleMap> {
        start()
        storeLoggedInUser()
        bookRace()
        val opened = openHome()
        waitFor(15) { (opened.first.supportFragmentManager.findFragmentById(R.id.frame_request_taxi) as? CancelFragment)?.view != null }
        return opened
    }

    /** The backend's control endpoint: plays the driver's side, or reads the stored state. */
    fun control(action: String, json: String? = null): String = request("control/$action", json)

    private fun request(path: String, json: String?, token: String? = null): String {
        val connection = URL("$serverUrl/$path").openConnection() as HttpURLConnection
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (json != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(json.toByteArray()) }
        }
        return (if (connection.responseCode < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
    }
}
