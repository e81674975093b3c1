/*
 * Map event whose id names the action; the point, origin, destination and car default to null, so
 * a caller such as MapsEvent(CLEAR_MAP) passes only the id.
 */
package br.gov.sp.prodam.taxi.passenger.event

import br.gov.sp.prodam.taxi.passenger.model.Position
import br.gov.sp.prodam.taxi.passenger.model.TaxiCar

import com.google.android.gms.maps.model.LatLng

class MapsEvent(val id: Int, val latLng: LatLng? = null,
                val origin: Position? = null,
                val destination: Position? = null,
                val taxiCar: TaxiCar? = null)
