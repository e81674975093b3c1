package br.gov.sp.prodam.taxi.passenger

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.TextView
import br.gov.sp.prodam.taxi.passenger.activity.HomeActivity
import br.gov.sp.prodam.taxi.passenger.fragment.MapsFragment
import br.gov.sp.prodam.taxi.passenger.model.Passenger
import com.google.android.gms.maps.GoogleMap
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeMapTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun startServers() {
        StandIns.start()
        StandIns.storeLoggedInUser()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun stopServers() = StandIns.stop()

    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis(); accuracy = 5f
    }

    private fun map(home: HomeActivity): GoogleMap {
        var map: GoogleMap? = null
        (home.supportFragmentManager.findFragmentById(R.id.frame_maps) as MapsFragment).getMapAsync { map = it }
        StandIns.waitFor { map != null }
        return map!!
    }

    @Test
    fun theDeviceLocationPlacesTheOriginWithItsAddressAndTheNearbyTaxisAppear() {
        shadowOf(locationManager).simulateLocation(fix(-23.5614, -46.6559))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val map = map(home)

        StandIns.waitFor(15) { home.findViewById<TextView>(R.id.label_address_origin)?.text?.contains("Paulista") == true }
        println("ORIGIN " + home.findViewById<TextView>(R.id.label_address_origin)?.text)
        val stored = Realm.getDefaultInstance().use { it.copyFromRealm(it.where(Passenger::class.java).findFirst()!!) }
        println("STORED " + stored.currentRace.geolocationData.origin.formattedAddress)
        StandIns.waitFor(15) { map.markers.size > 3 }
        println("MARKERS " + map.markers.map { it.title + "@" + it.position })
        println("STATE " + StandIns.control("state"))
    }
}
