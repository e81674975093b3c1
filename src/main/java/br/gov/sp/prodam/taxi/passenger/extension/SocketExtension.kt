/*
 * Keeps one shared WebSocket to the server, authenticated with the stored user's token. client and
 * webSocket are top-level state. startConnection opens a socket only while webSocket is null,
 * closeConnection and restartConnection close it and set it back to null, and sendLocation writes
 * through it.
 */
package br.gov.sp.prodam.taxi.passenger.extension

import android.util.Log
import br.gov.sp.prodam.taxi.passenger.BuildConfig
import br.gov.sp.prodam.taxi.passenger.constants.HTTP_TIMEOUT_LOW
import br.gov.sp.prodam.taxi.passenger.listener.SocketListener
import br.gov.sp.prodam.taxi.passenger.model.User
import io.realm.Realm
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import java.util.concurrent.TimeUnit

var client = OkHttpClient()
var webSocket: WebSocket? = null

fun restartConnection(){
    // The reference is cleared before startConnection runs, because its null check would otherwise
    // return without reconnecting.
    webSocket?.close(1000, "Encerrado pelo Passageiro")
    webSocket = null
    startConnection()
}

fun startConnection(){
    if (webSocket != null) {
        Log.i("Start Connection: ", "Já existe uma conexão em aberto")
        return
    }

    // Falls back to a default User when none is stored, so the token may be null or empty and is
    // still sent in the header.
    var user = User()
    Realm.getDefaultInstance().use {realm->
        realm.where(User::class.java).findFirst()?.let { userRealm ->
            user = realm.copyFromRealm(userRealm)
        }
    }

    val token = user.token

    client = OkHttpClient()
        .newBuilder()
        .retryOnConnectionFailure(true)
        .connectTimeout(HTTP_TIMEOUT_LOW, TimeUnit.SECONDS)
        .writeTimeout(HTTP_TIMEOUT_LOW, TimeUnit.SECONDS)
        .readTimeout(HTTP_TIMEOUT_LOW, TimeUnit.SECONDS)
        .build()

    // Logs only whether a token exists, never its value.
    Log.i("TAXI.LOG", "TOKEN: " + (if (token.isNullOrEmpty()) "absent" else "present"))
    val request = Request.Builder()
        .addHeader("Authorization", "Bearer $token")
        .url(BuildConfig.WS_URL)
        .build()

    webSocket = client.newWebSocket(request, SocketListener())
    Log.d("Start Connection: ", "Conectado")
}

fun sendLocation(json: String){
    // Sends nothing while no socket is open.
    webSocket?.send(json)
}

fun closeConnection(){
    Log.i("TAXI.LOG", "CloseConnection WEBSOKET")
    webSocket?.close(1000, "Encerrado pelo Passageiro")
    webSocket = null
}
