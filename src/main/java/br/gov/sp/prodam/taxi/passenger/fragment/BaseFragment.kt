package br.gov.sp.prodam.taxi.passenger.fragment

import android.os.Bundle
import android.support.v4.app.Fragment

import io.realm.Realm

/**
 * Um [BaseFragment] é uma classe base para estender de um fragmento
 * caso queiramos ter a instancia do realm disponível em todo fragmento.
 *
 */
open class BaseFragment : Fragment() {
    /**
     * Opened in onCreate and closed in onDestroy, so it is usable only between those two
     * callbacks.
     */
    lateinit var mRealm: Realm

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mRealm = Realm.getDefaultInstance()
    }


    override fun onDestroy() {
        super.onDestroy()

        mRealm.close()
    }


}
