/*
 * Holds top-level compile-time constants shared across the app: integer codes for map actions,
 * page indices, single-char dialog codes, string keys for fragment tags and arguments, server base
 * URLs, Google Places status strings, HTTP timeouts, MQTT settings and the Realm schema version.
 * As const val, each value is inlined where it is used, so changing one needs its users
 * recompiled. REALM_VERSION is the schema version TaxiApplication hands to Realm, so raising it
 * makes Realm run the configured RealmMigrations on databases stored under a lower version.
 */
package br.gov.sp.prodam.taxi.passenger.constants

// const seria como um enum p/ alguns campos da classe

const val CREATE_MARKER_ORIGIN = 0

/**
 * Map action codes run 0 through 12 with no gaps or repeats, so each value names exactly one
 * action.
 */
const val ADD_MARKER_ORIGIN = 1

const val ADD_MARKER_DESTINATION = 2

const val ADD_MARKER_DRIVER = 3

const val ADD_MARKER_PASSENGER = 4

const val UPDATE_MARKER_DRIVER = 5

const val DRAW_ROUTE = 6

const val CLEAR_MAP = 7

const val GET_DEVICE_LOCATION = 8

const val ADD_MARKER_TAXI_CAR = 9

const val CLEAR_LIST_TAXI_CARS = 10

const val CHANGE_VISIBILITY_MARKERS_TAXICAR = 11

const val MAPS_WAIT_SEND_LOCATION = 12

/**
 * Declared Long so it can go straight to APIs that take a Long without conversion.
 */
const val TIMER_SEND_LOCATION = 2000L

/**
 * These page indices reuse 0 to 2, the same values as the first map codes, so the two sets only
 * work when they are checked in separate places.
 */
const val SHOW_PAGE_RECEIVE_MESSAGE = 0
const val SHOW_PAGE_ERROR_SEND_MESSAGE = 1
const val SHOW_PAGE_ERROR = 2

// Dialogs
const val CLOSE_DIALOG = 'D'
/**
 * Each dialog code is a distinct Char.
 */
const val CLOSE_ALERT = 'A'
const val ERROR = 'E'
const val SUCCESS = 'S'
const val WARNING = 'W'

// Message
const val BUTTON_YES = "button_yes"
const val BUTTON_NO = "button_no"
const val BUTTONS_YES_NO = "buttons_yes_no"
const val BUTTON_OK = "button_ok"
const val NUMBER_PROGRESS_BAR = "number_progress_bar"

// Corrida
const val ORIGIN = "O"
/**
 * DESTINATION is the String "D", while CLOSE_DIALOG is the Char 'D'; in Kotlin the two never
 * compare equal.
 */
const val DESTINATION = "D"

// Browser
const val DRIVER = "driver"
const val RACE = "race"

// surgePrice
const val DISCOUNT_CLOSE_SCREEN = 1

// Autocompletar endereço
const val AUTO_COMP_DIALOG_KEY = "AutoCompDialogKey"
const val RATING_FRAGMENT_KEY = "ratingFragmentKey"
const val PLACES_TAG = "TAG_PLACES"
const val SEND_MESSAGE_DIALOG_FRAGMENT_KEY = "SendMessageDialogFragmentKey"
const val ERROR_SEND_MESSAGE_DIALOG_FRAGMENT_KEY = "ErrorSendMessageDialogFragmentKey"
const val RECEIVE_MESSAGE_DIALOG_FRAGMENT_KEY = "ReceiveMessageDialogFragmentKey"
const val PAYMENT_DIALOG_FRAGMENT_KEY = "PaymentMethodFragmentKey"
const val EVALUATION_FRAGMENT_KEY = "EvaluationFragmentKey"
const val RATING_DIALOG_KEY = "RatingDialogKey"

const val RACE_IN_PROGRESS_TAG = "RACE_IN_PROGRESS_TAG"
const val DISCOUNT_DIALOG_FRAGMENT_KEY = "DiscountDialogFragmentKey"
const val WEB_DIALOG_KEY = "WebDialogKey"
const val WEB_DIALOG_TAG = "WebDialogTag"

const val TAXI_RIO_LOADING = "taxiRioLoading"
const val TAXI_RIO_DIALOG = "TaxiRioDialogKey"
const val TAXI_RIO_DIALOG_ALERT = "TaxiRioDialogAlertKey"

// Fragment arguments
const val LIST_RACE_DISCOUNT = "listRaceDiscount"

const val API_NOT_CONNECTED = "Google API not connected"

// API
const val API_BASE_URL = "https://apipassenger.sptaxi.prefeitura.sp.gov.br"
const val WS_BASE_URL = "https://wsspassenger.sptaxi.prefeitura.sp.gov.br"

// Google Places
const val ERROR_GOOGLE_PLACE_RESULT = "Ocorreu um erro no callback do Google Place"

/**
 * These match status values returned by the Google Places web service.
 */
const val ZERO_RESULTS = "ZERO_RESULTS"
const val NOT_FOUND = "NOT_FOUND"
const val OVER_QUERY_LIMIT = "OVER_QUERY_LIMIT"

const val IS_PAYMENT_CHANGED = "PaymentChanged"

// HttpTimeout
const val HTTP_TIMEOUT_HIGH: Long = 10
/**
 * Two timeout levels, with HIGH twice LOW.
 */
const val HTTP_TIMEOUT_LOW: Long = 5

const val MQTT = "MQTT"
/**
 * QoS 1 in MQTT means at-least-once delivery, so a message can arrive more than once.
 */
const val MQTT_QOS = 1

// Realm
const val REALM_VERSION: Long = 4

// logs
const val TAXI_LOG = "TAXI.LOG"

// Permissions
const val PERMISSIONS_REQUEST_CODE = 1

// Unauthorized
const val UNAUTHORIZED = 401

const val SCREEN_ERROR = "SCREEN_ERROR"
