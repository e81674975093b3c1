/*
 * Shows a fixed list of GeolocationHistory entries as RecyclerView rows, each row holding the
 * typed address above the formatted address. The list is only read, never changed here, so the
 * item count is always its size.
 */
package br.gov.sp.prodam.taxi.passenger.adapter

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.model.GeolocationHistory

class HistoryPlacesAutocompleteAdapter(private val listHistory: List<GeolocationHistory>, var activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val li = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is false because RecyclerView attaches the row itself, while passing parent
        // still gives the row layout params from it.
        val view = li.inflate(R.layout.fragment_history_auto_complete_items, parent, false)
        return PredictionHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // Get the current place item and set the views
        (holder as PredictionHolder).mPrimaryText.text = listHistory[position].geolocation?.typedAddress
        // Both texts read through a nullable geolocation, so an entry without one sets null on
        // both views.
        holder.mPrediction.text = listHistory[position].geolocation?.formattedAddress
    }

    override fun getItemCount() = listHistory.size

    /**
     * Finds the two TextViews once per inflated row, so binding does no view lookups.
     */
    inner class PredictionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val mPrimaryText: TextView = itemView.findViewById(R.id.primaryHistoryText)
        val mPrediction: TextView = itemView.findViewById(R.id.addressHistory)

    }

}
