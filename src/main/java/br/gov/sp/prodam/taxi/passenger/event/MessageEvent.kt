/*
 * Mutable message payload: text, a type character, and display options that default to a 10-second
 * timeout with no progress bar.
 */
package br.gov.sp.prodam.taxi.passenger.event

class MessageEvent(var msg: String,
                   var type: Char,
                   var hasTimeout: Boolean = true,
                   var timerInSeconds: Long = 10,
                   var hasProgressBar: Boolean = false)
