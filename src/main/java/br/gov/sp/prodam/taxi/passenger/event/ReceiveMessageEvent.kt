/*
 * Event pairing an integer id with an optional SendDataMqtt payload that is null by default.
 */
package br.gov.sp.prodam.taxi.passenger.event

import br.gov.sp.prodam.taxi.passenger.model.SendDataMqtt

class ReceiveMessageEvent(val id: Int, val  sendDataMqtt: SendDataMqtt? = null)
