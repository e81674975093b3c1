package br.gov.sp.prodam.taxi.passenger.fragment

import android.os.Bundle
import android.view.View

/**
 * Loading dialog shown while the fares are refreshed after a payment change. The fares have
 * already arrived when it is shown, so it closes itself after a moment.
 */
class LoadingUpdateDialog : LoadingDialog() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.postDelayed({ dismissAllowingStateLoss() }, 1000)
    }
}
