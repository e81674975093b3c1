/*
 * Shows a web page in a full-screen dialog, with its URL taken from the fragment arguments under
 * `WEB_DIALOG_KEY`. `onCreate` reads the URL, and `onViewCreated` enables JavaScript, loads the
 * page and wires the close button. `onStart` stretches the window to fill the screen with a
 * translucent status bar.
 */
package br.gov.sp.prodam.taxi.passenger.fragment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.constants.WEB_DIALOG_KEY

import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * A simple [Fragment] subclass.
 */
class WebFragment : DialogFragment() {
    /**
     * Stays empty until `onCreate` copies the URL from the arguments.
     */
    var strURL: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFragment)
        // The arguments must contain WEB_DIALOG_KEY. A missing bundle or key fails here rather
        // than at load time.
        strURL = arguments.getString(WEB_DIALOG_KEY)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater!!.inflate(R.layout.fragment_web, container, false)
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val window = dialog.window
        window.attributes.windowAnimations = R.style.TaxiRioDialogAnimation

        // `this.view` is the layout just returned by `onCreateView`, so it is non-null at this
        // point.
        val webview = this.view!!.findViewById<WebView>(R.id.webview)
        val webSettings = webview.settings
        webSettings.javaScriptEnabled = true
        webview.loadUrl(strURL)
        // Without a `WebViewClient`, the system may hand link navigation to another app; this
        // plain client keeps it inside the WebView.
        webview.webViewClient = WebViewClient()
        val dialogButtonClose = this.view!!.findViewById<RelativeLayout>(R.id.btn_close_dialog_web)
        // Closes the whole dialog, not just the page.
        dialogButtonClose.onClick { dialog.dismiss() }

    }

    override fun onStart() {
        super.onStart()
        val window = dialog.window
        // Sizing happens here because the base `onStart` shows the dialog, and its window then
        // gets `MATCH_PARENT` in both directions.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }
}
