/*
 * Shows the GPS screen with a button that asks for the fine-location permission, then routes on
 * the system's answer. A granted ACCESS_FINE_LOCATION opens MainActivity, while any permission
 * reported as not granted sends the user to this app's page in system settings, where permissions
 * can be changed by hand. Results arrive in onRequestPermissionsResult, which acts only on
 * PERMISSIONS_REQUEST_CODE and just logs other codes.
 */
package br.gov.sp.prodam.taxi.passenger.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Button
import android.widget.TextView
import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.constants.PERMISSIONS_REQUEST_CODE
import br.gov.sp.prodam.taxi.passenger.extension.requestPermissionsFineLocation
import org.jetbrains.anko.startActivity

class GpsNotPermissionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gps)

        // The shared activity_gps layout is relabelled here so its button and message serve the
        // missing-permission case.
        findViewById<Button>(R.id.btn_try_again).text = getString(R.string.btn_ask_permission)
        findViewById<TextView>(R.id.tv_msg_gps).text = getString(R.string.tv_msg_gps)
        findViewById<Button>(R.id.btn_try_again).setOnClickListener { view -> requestPermissionsFineLocation(this) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.i("TAXI.LOG", "onRequestPermissionsResult")
        when (requestCode) {
            PERMISSIONS_REQUEST_CODE -> {
                // count walks grantResults in step with permissions, so the n-th name is checked
                // against the n-th result; for example, permissions [FINE_LOCATION] with results
                // [GRANTED] reads index 0. An empty grantResults sends every permission to the
                // settings branch.
                var count: Int = 0
                permissions.forEach { per ->
                    if (grantResults.isNotEmpty() && grantResults[count++] == PackageManager.PERMISSION_GRANTED) {
                        Log.i("TAXI.LOG", per + " - permission was granted. ")
                        when (per) {
                            Manifest.permission.ACCESS_FINE_LOCATION -> {
                                Log.i("TAXI.LOG", "onRequestPermissionsResult - ACCESS_FINE_LOCATION: " + requestCode)
                                // Only fine location leads onward to MainActivity; any other
                                // granted permission is just logged.
                                startActivity<MainActivity>()
                            }
                        }
                    } else {
                        Log.i("TAXI.LOG", per + " - permission denied! Disable the functionality that depends on this permission. ")
                        // A package: URI built from packageName makes the settings screen open on
                        // this app's own details page; this runs once for each permission that was
                        // not granted.
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        val uri = Uri.fromParts("package", packageName, null)
                        intent.data = uri
                        startActivity(intent)
                    }
                }
            }
            else -> {
                Log.i("TAXI.LOG", "onRequestPermissionsResult - Other code: " + requestCode)
            }
        }
    }
}
