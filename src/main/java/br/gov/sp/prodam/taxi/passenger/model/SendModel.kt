/*
 * Pairs a status id with a position payload that is never null.
 */
package br.gov.sp.prodam.taxi.passenger.model

class SendModel {
    var statusId: Int = 0
    var payload: Position = Position()
}
