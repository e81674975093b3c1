/*
 * Event pairing an integer id with an optional message string that is null by default.
 */
package br.gov.sp.prodam.taxi.passenger.event

class SnackEvent(val id: Int, val message: String? = null)
