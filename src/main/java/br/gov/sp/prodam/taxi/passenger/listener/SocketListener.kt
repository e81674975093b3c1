/*
 * Handles a WebSocket's callbacks. Each text frame is parsed as JSON, and its statusId and payload
 * are posted as a StatusEvent on the default EventBus. Byte frames and close callbacks are only
 * logged. On failure it either posts an UNAUTHORIZED status event or schedules a reconnect five
 * seconds later.
 */
package br.gov.sp.prodam.taxi.passenger.listener

import android.util.Log

import br.gov.sp.prodam.taxi.passenger.constants.UNAUTHORIZED
import br.gov.sp.prodam.taxi.passenger.event.StatusEvent
import br.gov.sp.prodam.taxi.passenger.extension.restartConnection

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

import java.util.Timer
import java.util.TimerTask

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.greenrobot.eventbus.EventBus

class SocketListener : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket?, response: Response?) {
        Log.d("onOpen Message: ", "$response")
    }

    override fun onMessage(webSocket: WebSocket?, responseText: String?) {
        Log.d("Received Message: ", "$responseText")
        val objectMapper = ObjectMapper()
        val jsonRoot: JsonNode = objectMapper.readTree(responseText)
        // intValue gives 0 when statusId is not a numeric node; for example, a quoted "3" yields
        // 0.
        val statusId = jsonRoot.get("statusId").intValue()
        val eventBus = EventBus.getDefault()
        val statusEvent = StatusEvent()
        statusEvent.id = statusId
        // The payload node is written back as JSON text, so subscribers parse it themselves; a
        // text payload keeps its surrounding quotes.
        statusEvent.json = jsonRoot.get("payload").toString()
        eventBus.post(statusEvent)
    }

    override fun onMessage(webSocket: WebSocket?, bytes: ByteString?) {
        Log.d("Received Bytes: ", "$bytes")
    }

    override fun onClosing(webSocket: WebSocket?, code: Int, reason: String?) {
        Log.e("onClosing: ", "$reason")
    }

    override fun onClosed(webSocket: WebSocket?, code: Int, reason: String?) {
        Log.e("onClosed: ", "$reason")
    }

    override fun onFailure(webSocket: WebSocket?, t: Throwable?, response: Response?) {
        Log.e("onFailure: ", "$response")
        // A null response fails this check and goes to the retry branch. Only a response whose
        // code equals UNAUTHORIZED posts an event, with no json and no retry.
        if (response?.code() == UNAUTHORIZED) {
            Log.e("TAXIRIO", "401")
            val eventBus = EventBus.getDefault()
            val statusEvent = StatusEvent()
            statusEvent.id = UNAUTHORIZED
            eventBus.post(statusEvent)
        } else {
            // Each failure creates a new Timer whose single task waits 5000 ms, cancels the timer
            // so its thread ends, then calls restartConnection on that timer thread.
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    restartConnection()
                }
            }, 5000)
        }
    }

}
