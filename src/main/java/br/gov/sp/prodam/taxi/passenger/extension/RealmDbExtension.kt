/*
 * Stores and clears app state in the default Realm: a single Passenger row, a location history cut
 * to its newest ten entries, and the current race. Each function opens its own Realm instance with
 * use, so the instance is closed on return. Results are returned as detached copies, so callers
 * can still read them after that close.
 */
package br.gov.sp.prodam.taxi.passenger.extension

import android.util.Log
import br.gov.sp.prodam.taxi.passenger.model.Driver
import br.gov.sp.prodam.taxi.passenger.model.Geolocation
import br.gov.sp.prodam.taxi.passenger.model.GeolocationData
import br.gov.sp.prodam.taxi.passenger.model.GeolocationHistory
import br.gov.sp.prodam.taxi.passenger.model.Passenger
import br.gov.sp.prodam.taxi.passenger.model.Position
import br.gov.sp.prodam.taxi.passenger.model.Race
import br.gov.sp.prodam.taxi.passenger.model.RaceDiscount
import io.realm.Realm
import io.realm.Sort
import io.realm.kotlin.deleteFromRealm
import io.realm.kotlin.oneOf
import java.util.Date

/**
 * Creates a default Passenger only when none exists, so later code that reads the first Passenger,
 * as deleteRaceFromRealm does, finds one.
 */
fun createNewPassengerIfNotExists() {
    Realm.getDefaultInstance().use { realm ->
        realm.where(Passenger::class.java).findFirst() ?: realm.executeTransaction {
            it.copyToRealmOrUpdate(
                Passenger()
            )
        }
    }
}

fun addAndOrganizeHistoryGeolocation(geolocation: Geolocation) {
    Realm.getDefaultInstance().use { realm ->
        Log.d("",realm.path.toString())
        // A match is copied out of Realm so that createdAt can be changed outside a transaction,
        // since a managed object may only be written inside one.
        val geoPreSelected = realm.where(GeolocationHistory::class.java)
            .equalTo("geolocation.placeId", geolocation.placeId)
            .findFirst()?.let { realm.copyFromRealm(it) }
        // A place already in the history is only refreshed: its timestamp moves to now, so it
        // sorts first, and no duplicate entry is added.
        geoPreSelected?.apply {
            this.createdAt = Date()
            realm.executeTransaction {
                it.copyToRealmOrUpdate(this)
            }
        } ?: run {
            val geolocationHistory = GeolocationHistory().apply {
                this.geolocation = geolocation
                this.createdAt = Date()
            }
            realm.executeTransaction {
                it.copyToRealmOrUpdate(geolocationHistory)
            }
            // Sorted newest first, so index 0 is the entry just written.
            val listResultRealm = realm.where(GeolocationHistory::class.java)
                .findAll().sort("createdAt", Sort.DESCENDING)
            // Keep only the most recent entries in the history
            if (listResultRealm.size > 9) {
                realm.executeTransaction {
                    // Indices above 9 are removed, leaving at most ten entries. With eleven
                    // entries only index 10 is removed, and with exactly ten entries nothing is
                    // removed.
                    listResultRealm.forEachIndexed { index, history ->
                        if (index > 9) {
                            // The linked geolocation is read before its owner is deleted, because
                            // the fields of a deleted object can no longer be read.
                            val historyGeolocation = history.geolocation
                            history?.deleteFromRealm()
                            historyGeolocation?.deleteFromRealm()
                        }
                    }
                }
            }

        }
    }
}

fun findHistoryGeolocation(): List<GeolocationHistory> {
    Realm.getDefaultInstance().use { realm ->
        return realm.copyFromRealm(realm.where(GeolocationHistory::class.java).findAll().sort("createdAt", Sort.DESCENDING))
    }
}

fun deleteRaceFromRealm() {
    Realm.getDefaultInstance().use { mRealm ->
        mRealm.executeTransaction {
            mRealm.delete(RaceDiscount::class.java)
            val results = mRealm.where(GeolocationHistory::class.java)
                .findAll()
            // These are the ids still linked from the history. If the history holds geolocations 3
            // and 7, every other Geolocation is deleted below, and positions are treated the same
            // way.
            val listGeolocationIds = Array(results.size) { results[it].geolocation?.id }
            val listPositionIds = Array(results.size) { results[it].geolocation?.position?.id }
            // Delete geolocations and positions not referenced by the history
            if (listGeolocationIds.isNotEmpty()) {
                val resultsGeolocation = mRealm.where(Geolocation::class.java)
                    .not()
                    .oneOf("id", listGeolocationIds)
                    .findAll()
                val resultsPositions = mRealm.where(Position::class.java)
                    .not()
                    .oneOf("id", listPositionIds)
                    .findAll()
                resultsGeolocation.deleteAllFromRealm()
                resultsPositions.deleteAllFromRealm()
            } else {
                // With no history, nothing needs keeping, so every geolocation and position is
                // deleted.
                mRealm.delete(Geolocation::class.java)
                mRealm.delete(Position::class.java)
            }
            mRealm.delete(GeolocationData::class.java)
            mRealm.delete(Driver::class.java)
            mRealm.delete(Race::class.java)
            // The Passenger survives the wipe. Its unmanaged copy gets a fresh empty Race and is
            // written back in the same transaction, which resets the current race.
            mRealm.where(Passenger::class.java).findFirst()?.let { passenger ->
                mRealm.copyFromRealm(passenger)?.apply {
                    this.currentRace = Race()
                    mRealm.copyToRealmOrUpdate(this)
                }
            }
        }
    }
}

/**
 * Returns a detached copy of the first stored Race, or a new empty Race when none is stored, so
 * callers never receive null.
 */
fun findRace(): Race {
    Realm.getDefaultInstance().use { realm ->
        val race = realm.where(Race::class.java).findFirst()
        return race?.let { storedRace ->
            return realm.copyFromRealm(storedRace)
        } ?: Race()
    }
}
