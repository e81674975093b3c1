package br.gov.sp.prodam.taxi.passenger.event

/**
 * Posted by TaxiRioAlert with the name of the button that was tapped.
 */
class TaxiRioAlertEvent(val message: String)
