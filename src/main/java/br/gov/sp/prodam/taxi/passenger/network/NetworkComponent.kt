/*
 * Dagger component that builds its graph from NetworkModule and injects members into
 * LoginActivity, MainActivity, NetworkService and an Application.
 */
package br.gov.sp.prodam.taxi.passenger.network

import android.app.Application
import br.gov.sp.prodam.taxi.passenger.activity.LoginActivity
import br.gov.sp.prodam.taxi.passenger.activity.MainActivity
import br.gov.sp.prodam.taxi.passenger.services.NetworkService
import dagger.Component

@Component(modules = [NetworkModule::class])
interface NetworkComponent {

    fun inject(activity : LoginActivity)
    fun inject(activity : MainActivity)
    fun inject(service : NetworkService)
    fun inject(application : Application)

}
