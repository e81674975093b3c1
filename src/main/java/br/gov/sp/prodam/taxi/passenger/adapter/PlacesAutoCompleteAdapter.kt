package br.gov.sp.prodam.taxi.passenger.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.model.Race

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.location.places.AutocompleteFilter
import com.google.android.gms.location.places.AutocompletePredictionBuffer
import com.google.android.gms.location.places.Places
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import io.realm.Realm

import java.util.concurrent.TimeUnit

/**
 * Rows come from Places autocomplete predictions. The Filter fetches them in the background, and
 * rows are read from mResultList.
 */
class PlacesAutoCompleteAdapter(private val mContext: Context, private val mGoogleApiClient: GoogleApiClient) : RecyclerView.Adapter<PlacesAutoCompleteAdapter.PredictionHolder>(), Filterable {
    var mResultList: ArrayList<PlaceAutocomplete> = ArrayList()
    override fun getItemCount(): Int {
        return mResultList.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Runs on the UI thread after performFiltering, puts its list in mResultList and redraws every row.
             */
            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence, results: Filter.FilterResults?) {
                if (results != null && results.count >= 0) {
                    (results.values as? ArrayList<PlaceAutocomplete>)?.let { mResultList = it }
                    notifyDataSetChanged()
                }
            }

            /**
             * Runs on the Filter's worker thread, so the blocking call in getAutocomplete is
             * allowed here; publishResults puts the new list in place. A null or empty constraint
             * leaves count at 0 and keeps the previous mResultList.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = Filter.FilterResults()
                if ("" != constraint && constraint != null) {
                    val resultList = getAutocomplete(constraint)
                    results.values = resultList

                    if (!resultList.isEmpty()) {
                        results.count = resultList.size
                    }
                }
                return results
            }

            /**
             * Gives the description text for a chosen prediction.
             */
            override fun convertResultToString(resultValue: Any): CharSequence {
                return if (resultValue is PlaceAutocomplete) {
                    resultValue.description
                } else {
                    super.convertResultToString(resultValue)
                }
            }
        }
    }

    /**
     * Blocks for up to 10 seconds while waiting for predictions, so it must stay off the main
     * thread. On a failed status it returns mResultList unchanged.
     */
    private fun getAutocomplete(constraint: CharSequence): ArrayList<PlaceAutocomplete> {
        Log.i("", "Starting autocomplete query for: $constraint")

        Realm.getDefaultInstance().use { realm ->
            // Retrieve current race
            val storedRace = realm.where(Race::class.java).findFirst()
            // The detached copy lets the fallback below change the origin without writing to the
            // stored race. It also stays usable after use closes the realm.
            val race = storedRace?.let { realm.copyFromRealm(it) } ?: Race()

            val origin = race.geolocationData.origin
            // Fall back to a fixed location when the race has no origin
            if (origin.position.lat.isEmpty() && origin.position.lng.isEmpty()) {
                origin.position.lat =  "-22.9223315"
                origin.position.lng =  "-43.5450412"
            }

            // Predictions are limited to Brazil.
            val filter = AutocompleteFilter.Builder().setTypeFilter(1005).setCountry("BR").build()
            // The bias box spans 0.01 degrees on each side of the origin. For example, lat
            // -22.9223315 gives -22.9323315 to -22.9123315.
            val latLngBounds = LatLngBounds.builder()
                    .include(LatLng(origin.position.lat.toDouble() + 0.01, origin.position.lng.toDouble() + 0.01))
                    .include(LatLng(origin.position.lat.toDouble() - 0.01, origin.position.lng.toDouble() - 0.01))
                    .build()

            val results: PendingResult<AutocompletePredictionBuffer> = Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient,
                    constraint.toString(), latLngBounds, filter)

            // Wait for predictions, set the timeout.
            val autocompletePredictions = results.await(10L, TimeUnit.SECONDS)
            val status = autocompletePredictions.status
            // A timed-out await also ends up here. The buffer is released on this path as well as
            // after copying.
            if (!status.isSuccess) {
                Log.e("", "Error getting autocomplete prediction API call: $status")
                autocompletePredictions.release()
                return mResultList
            }

            Log.i("TAXI.LOG", "Query completed. Received " + autocompletePredictions.count
                    + " predictions.")

            // Copy the results into our own data structure, because we can't hold onto the buffer.
            // AutocompletePrediction objects encapsulate the API response (place ID and description).
            val iterator = autocompletePredictions.iterator()
            // Entries are copied because the buffer is released before returning. Passing null to
            // getPrimaryText and getSecondaryText returns the text without style spans.
            val resultList = ArrayList<PlaceAutocomplete>(autocompletePredictions.count)
            while (iterator.hasNext()) {
                val prediction = iterator.next()
                // Get the details of this prediction and copy it into a new PlaceAutocomplete object.
                resultList.add(PlaceAutocomplete(prediction.placeId, prediction.getPrimaryText(null), prediction.getSecondaryText(null)))
            }
            autocompletePredictions.release()
            return resultList
        }

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): PredictionHolder {
        val layoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val convertView = layoutInflater.inflate(R.layout.fragment_auto_complete_items, viewGroup, false)
        return PredictionHolder(convertView)
    }

    /**
     * i indexes mResultList, which publishResults replaces with each new query.
     */
    override fun onBindViewHolder(mPredictionHolder: PredictionHolder, i: Int) {

        // Get the current place item and set the views
        mPredictionHolder.mPrimaryText.text = mResultList[i].title
        mPredictionHolder.mPrediction.text = mResultList[i].description
    }

    /**
     * placeId may be null. toString returns the description, so default string conversion shows
     * the address line.
     */
    inner class PlaceAutocomplete constructor(var placeId: CharSequence?, var title: CharSequence, var description: CharSequence) {

        override fun toString(): String {
            return description.toString()
        }
    }

    inner class PredictionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val mPrimaryText: TextView = itemView.findViewById(R.id.primaryText)
        val mPrediction: TextView = itemView.findViewById(R.id.address)

    }
}
