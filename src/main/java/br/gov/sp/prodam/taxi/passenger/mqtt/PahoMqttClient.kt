/*
 * Keeps one shared Paho MQTT Android client for the passenger chat, built from the race stored in
 * Realm. getMqttClient reads the first stored Race, builds the client from its URL and user,
 * connects with its credentials, and on a successful connect turns on the offline buffer and
 * subscribes to the race's read topic. publishMessageMqttClient and subscribeMqttClient act on
 * whatever client getMqttClient last stored, and do nothing while none exists.
 * disconnectMqttClient disconnects and, once the broker confirms, blanks the stored chat
 * credentials and topics. The isConnectingMqtt flag, set by a failed connect and cleared by a
 * successful one, decides whether a later getMqttClient call connects again.
 */
package br.gov.sp.prodam.taxi.passenger.mqtt

import android.content.Context
import android.util.Log

import br.gov.sp.prodam.taxi.passenger.constants.MQTT_QOS
import br.gov.sp.prodam.taxi.passenger.constants.SHOW_PAGE_ERROR
import br.gov.sp.prodam.taxi.passenger.event.ReceiveMessageEvent
import br.gov.sp.prodam.taxi.passenger.model.AuthDataMqtt
import br.gov.sp.prodam.taxi.passenger.model.ChatDataMqtt
import br.gov.sp.prodam.taxi.passenger.model.Race

import io.realm.Realm

import java.io.EOFException
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

import kotlin.io.use

import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.greenrobot.eventbus.EventBus

/**
 * The constructor is private, so the only instance is the one held by Holder and exposed through
 * instance.
 */
class PahoMqttClient private constructor() {
    init {
        println("This (${this}) is a singleton")
    }

    /**
     * Set to true only by a failed connect; with the client connected, this flag being true is the
     * one case in which getMqttClient skips connecting.
     */
    private var isConnectingMqtt: Boolean = false
    private var mqttAndroidClient: MqttAndroidClient? = null
    private val MQTT_LOG = "PahoMqttClient"

    private object Holder {
        val INSTANCE = PahoMqttClient()
    }

    companion object {
        /**
         * The lazy delegate defers creating the instance, and its println, until instance is first
         * read.
         */
        val instance: PahoMqttClient by lazy { Holder.INSTANCE }
    }

    /**
     * Returns the stored client, which may still be connecting or may be null when no usable Race
     * exists. The connect is asynchronous, so subscribing to the read topic happens later in
     * onSuccess, not before this returns.
     */
    fun getMqttClient(context: Context): MqttAndroidClient? {
        Realm.getDefaultInstance().use {
            it.where(Race::class.java).findFirst()?.let { raceTmp ->
                val race = it.copyFromRealm(raceTmp)
                // Without both a user and a read topic, nothing is built or connected and the
                // previous client, or null, is returned.
                if (race.chatData.getAuthData().getUser().isNotEmpty() && race.chatData.getReadTopic().isNotEmpty()) {
                    // The stored client is kept while it serves the same URL and user, so no second
                    // client takes its client id; the user name doubles as the MQTT client id.
                    if (mqttAndroidClient?.serverURI != race.chatData.getConnURL() || mqttAndroidClient?.clientId != race.chatData.getAuthData().getUser()) {
                        mqttAndroidClient = MqttAndroidClient(
                            context,
                            race.chatData.getConnURL(),
                            race.chatData.getAuthData().getUser()
                        )
                    }
                    mqttAndroidClient?.let { mqttClient ->
                        try {
                            // For example, a connected client with the flag false still gets
                            // connect called again; only a connected client with the flag true is
                            // left alone.
                            if (!isConnectingMqtt || !mqttClient.isConnected) {
                                mqttClient.connect(getMqttConnectionOption(race.chatData))?.let { actionToken ->
                                    actionToken.actionCallback = object : IMqttActionListener {
                                        override fun onSuccess(asyncActionToken: IMqttToken) {
                                            Log.i(MQTT_LOG, "Success")
                                            isConnectingMqtt = false
                                            // The buffer options are applied only after a
                                            // successful connect, so publishes made before the
                                            // first success are not buffered by them.
                                            mqttClient.setBufferOpts(disconnectedBufferOptions)
                                            subscribeMqttClient(race.chatData.getReadTopic(), MQTT_QOS)
                                        }

                                        override fun onFailure(
                                            asyncActionToken: IMqttToken,
                                            throwable: Throwable
                                        ) {
                                            Log.e(MQTT_LOG, "Failure - ${throwable.message}", throwable)
                                            // Leaving the flag true after a failure means a later
                                            // call connects again only if the client is not
                                            // connected.
                                            isConnectingMqtt = true
                                            // The Android client hands the I/O failure in as the cause of an MqttException.
                                            when (throwable.cause ?: throwable) {
                                                is IOException, is EOFException -> {
                                                    // Only I/O failures post the error-page event; any
                                                    // other failure is just logged.
                                                    EventBus.getDefault().post(ReceiveMessageEvent(SHOW_PAGE_ERROR))
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                Log.i(MQTT_LOG, "Já existe uma conexão aberta com o MQTT")
                            }
                        } catch (e: java.lang.Exception) {
                            Log.e(MQTT_LOG, "ERROR: ${e.message} ", e)
                        }

                    }
                }
            }
        }
        return mqttAndroidClient
    }

    /**
     * Does nothing when no client exists or it is not connected; the stored chat data is cleared
     * only in the disconnect's onSuccess, so a failed disconnect leaves it as it was.
     */
    @Throws(Exception::class)
    fun disconnectMqttClient() {
        mqttAndroidClient?.apply {
            if (this.isConnected) {
                this.disconnect()?.let {
                    it.actionCallback = object : IMqttActionListener {
                        override fun onSuccess(iMqttToken: IMqttToken) {
                            Log.i(MQTT_LOG, "Successfully disconnected")
                            Realm.getDefaultInstance().use { realm ->
                                realm.executeTransaction {
                                    // Clear the stored MQTT credentials and reset the race's chat data
                                    realm.delete(AuthDataMqtt::class.java)
                                    realm.delete(ChatDataMqtt::class.java)
                                    // If no Race is stored, this fresh Race is the one written
                                    // back with the blank chat data.
                                    var race = Race()
                                    realm.where(Race::class.java).findFirst()?.let {
                                        race = realm.copyFromRealm(it)
                                    }
                                    ChatDataMqtt().apply {
                                        setReadTopic("")
                                        setWriteTopic("")
                                        setAuthData(AuthDataMqtt().apply {
                                            setPassword("")
                                            setUser("")
                                        })
                                        // Empty user and read topic make getMqttClient skip
                                        // building and connecting until new chat data is stored.
                                        race.chatData = this
                                    }
                                    // Runs inside the same transaction as the deletes, so the
                                    // blanking and the write-back are committed together.
                                    realm.copyToRealmOrUpdate(race)
                                }
                            }
                        }

                        override fun onFailure(
                            iMqttToken: IMqttToken,
                            throwable: Throwable?
                        ) {
                            Log.e(MQTT_LOG, "Failed to disconnected - ${throwable?.message}", throwable)
                        }
                    }
                }
            }
        }
    }

    /**
     * A new options object is built on every read: up to 100 messages are held in memory while
     * disconnected, and because the oldest are not deleted, publishes beyond that are refused.
     */
    private val disconnectedBufferOptions: DisconnectedBufferOptions
        get() {
            val disconnectedBufferOptions = DisconnectedBufferOptions()
            disconnectedBufferOptions.isBufferEnabled = true
            disconnectedBufferOptions.bufferSize = 100
            disconnectedBufferOptions.isPersistBuffer = false
            disconnectedBufferOptions.isDeleteOldestMessages = false
            return disconnectedBufferOptions
        }

    private fun getMqttConnectionOption(chatData: ChatDataMqtt): MqttConnectOptions {
        Log.i(MQTT_LOG, "MQTT Connection - ${chatData.getAuthData().getUser()}")

        return MqttConnectOptions().apply {
            // A non-clean session asks the broker to keep this client id's subscriptions and
            // queued messages across reconnects, and automatic reconnect lets the library
            // reconnect without another getMqttClient call.
            isCleanSession = false
            isAutomaticReconnect = true
            userName = chatData.getAuthData().getUser()
            password = chatData.getAuthData().getPassword().toCharArray()
        }
    }

    @Throws(MqttException::class, UnsupportedEncodingException::class)
    fun publishMessageMqttClient(msg: String, qos: Int, topic: String) {
        mqttAndroidClient?.apply {
            // The text is sent as its UTF-8 bytes.
            val message = MqttMessage(msg.toByteArray(Charset.forName("UTF-8")))
            message.id = 320
            message.isRetained = false
            // The caller's qos is used as given; getMqttClient subscribes with MQTT_QOS.
            message.qos = qos
            // Publishing goes through the stored client only; if getMqttClient has never built
            // one, the message is dropped silently.
            this.publish(topic, message)
        }
    }

    @Throws(MqttException::class)
    fun subscribeMqttClient(topic: String, qos: Int) {
        mqttAndroidClient?.let { mqttClient ->
            Log.i(MQTT_LOG, "Subscribe - $topic")
            // The callbacks only log, so a failed subscribe is not retried and no event is posted.
            mqttClient.subscribe(topic, qos)?.actionCallback = object : IMqttActionListener {
                override fun onSuccess(iMqttToken: IMqttToken) {
                    Log.i(MQTT_LOG, "Subscribe Successfully - $topic")
                }

                override fun onFailure(iMqttToken: IMqttToken, throwable: Throwable?) {
                    Log.e(MQTT_LOG, "Subscribe Failed: $topic", throwable)
                }
            }
        }
    }
}
