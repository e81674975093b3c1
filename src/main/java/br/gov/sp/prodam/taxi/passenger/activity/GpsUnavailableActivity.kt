/*
 * Shows the GPS screen while the GPS provider is off and moves on to MainActivity once it is on.
 * The button opens the system location-source settings. When the user comes back, onResume checks
 * the provider state. While the screen is in front, the activity also listens to the GPS provider,
 * so onProviderEnabled can react if location is switched on without leaving. The listener
 * registered in onResume is removed again in onPause.
 */
package br.gov.sp.prodam.taxi.passenger.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Button
import android.widget.TextView
import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.extension.closeConnection
import org.jetbrains.anko.startActivity

class GpsUnavailableActivity : AppCompatActivity(), LocationListener {

    /**
     * Set in onCreate before onResume or onPause can use it.
     */
    private lateinit var locationManager : LocationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gps)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        findViewById<TextView>(R.id.tv_msg_gps).text = getString(R.string.tv_msg_gps_enable)
        findViewById<Button>(R.id.btn_try_again).text = getString(R.string.try_again)
        findViewById<Button>(R.id.btn_try_again).setOnClickListener { view ->
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering for location updates needs the permission, so without it nothing is
        // registered or checked and the screen stays as it is.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Asks for updates at most every 10000 ms or 10 m; only the provider-state callbacks
            // lead anywhere.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 10f, this)
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                Log.d("TAXI.LOG", "GPS Ativo")
                closeConnection()
                // finish comes before starting MainActivity, so Back from there does not return to
                // this screen.
                finish()
                startActivity<MainActivity>()
            }else{
                Log.d("TAXI.LOG", "GPS inativo")
            }
        }
    }

    override fun onPause() {
        super.onPause()
        locationManager.removeUpdates(this)

    }

    override fun onLocationChanged(location: Location?) {
        Log.d("TAXI.LOG", "onLocationChanged")
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        Log.d("TAXI.LOG", "onStatusChanged")
    }

    override fun onProviderEnabled(provider: String?) {
        Log.d("TAXI.LOG", "onProviderEnabled")
        // Same exit as in onResume, for when GPS is switched on while this screen is visible.
        finish()
        startActivity<MainActivity>()
    }

    override fun onProviderDisabled(provider: String?) {
        Log.d("TAXI.LOG", "onProviderDisabled")
    }
}
