/*
 * Sets up process-wide services when the Android app starts. onCreate builds the Dagger network
 * component, stores it in the companion and injects this object with it. It then turns on Stetho
 * debugging with a Realm inspector, makes a versioned Realm configuration with migrations the
 * default, and initializes Cloudinary's MediaManager. MultiDex is installed in attachBaseContext,
 * which the platform runs before onCreate.
 */
package br.gov.sp.prodam.taxi.passenger.app

import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex

import br.gov.sp.prodam.taxi.passenger.constants.REALM_VERSION
import br.gov.sp.prodam.taxi.passenger.network.DaggerNetworkComponent
import br.gov.sp.prodam.taxi.passenger.network.NetworkComponent
import br.gov.sp.prodam.taxi.passenger.network.NetworkModule
import br.gov.sp.prodam.taxi.passenger.realm.RealmMigrations

import com.cloudinary.android.MediaManager
import com.facebook.stetho.Stetho
import com.uphyca.stetho_realm.RealmInspectorModulesProvider

import io.realm.Realm
import io.realm.RealmConfiguration

class TaxiApplication : Application() {
    companion object {
        /**
         * Shared through the companion; reading it before onCreate assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var networkComponent: NetworkComponent
    }

    override fun onCreate() {
        super.onCreate()
        networkComponent = DaggerNetworkComponent.builder()
                .networkModule(NetworkModule())
                .build()
        networkComponent.inject(this)

        Stetho.initialize(
                Stetho.newInitializerBuilder(this)
                        .enableDumpapp(
                                Stetho.defaultDumperPluginsProvider(this))
                        .enableWebKitInspector(
                                RealmInspectorModulesProvider.builder(this).build())
                        .build())

        // Realm.init must run before the configuration is built and set as default.
        Realm.init(this)
        val config = RealmConfiguration.Builder()
                .schemaVersion(REALM_VERSION)
                .migration(RealmMigrations())
                .build()
        Realm.setDefaultConfiguration(config)

        MediaManager.init(this)
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    /**
     * Returns the same instance held in the companion.
     */
    fun getComponent(): NetworkComponent {
        return networkComponent
    }

}
