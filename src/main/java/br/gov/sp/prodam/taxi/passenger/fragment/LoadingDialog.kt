/*
 * A plain, untitled progress dialog that cannot be closed by the back button or by a touch outside
 * it, so whoever shows it must also dismiss it. Its spinner is tinted with ProgressBarColor, and
 * the class is open so it can be subclassed.
 */
package br.gov.sp.prodam.taxi.passenger.fragment

import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import br.gov.sp.prodam.taxi.passenger.R

open class LoadingDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.activity_loading_dialog, container, false)
        val progressBar: ProgressBar = view.findViewById(R.id.progress_bar)
        // SRC_IN keeps the spinner's shape and replaces its colour. context!! holds because the
        // fragment is attached while its view is created.
        progressBar.indeterminateDrawable.setColorFilter(ContextCompat.getColor(context!!, R.color.ProgressBarColor), PorterDuff.Mode.SRC_IN)
        return view
    }
}
