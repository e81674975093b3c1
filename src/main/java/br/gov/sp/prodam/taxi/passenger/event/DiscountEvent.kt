/*
 * Event object that holds a single integer id and nothing else.
 */
package br.gov.sp.prodam.taxi.passenger.event

class DiscountEvent (val id: Int)
