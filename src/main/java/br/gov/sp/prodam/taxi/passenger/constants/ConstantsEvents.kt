/*
 * Integer codes for race and driver events; all are distinct, with 110 to 114 following a race
 * from open to rating.
 */
package br.gov.sp.prodam.taxi.passenger.constants

const val NO_RACE_YET = 0
const val WITHOUT_RACE = 99
const val MARKER_TAXI_CAR = 101
const val DRIVER_LOCATION = 102
const val DRIVER_UNAVAILABLE = 103
const val DRIVER_CANCELED_RACE = 104
const val DRIVER_CHANGE_DESTINATION = 105
const val DRIVER_ON_THE_WAY = 111
const val OPEN_RACE = 110
const val RACE_IN_PROGRESS = 112
const val FINISHED_RACE = 113
const val RATING_RACE = 114
const val UPDATE_MY_POSITION_ON_SERVER = 199
const val ABOUT_ME = 100
