package br.gov.sp.prodam.taxi.passenger.listener

import android.app.PendingIntent
import android.content.Intent
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat

import br.gov.sp.prodam.taxi.passenger.R
import br.gov.sp.prodam.taxi.passenger.activity.HomeActivity

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Serviço responsável pela notificação do usuário
 */
class NotificationService : FirebaseMessagingService() {

    /**
     * Override do método onMessageReceived responsável por exibir a notificação ao usuário do APP
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Title and body below are null for data-only messages; the fixed id 100 makes each new
        // notification replace the previous one.
        super.onMessageReceived(remoteMessage)

        /**
         * pendingIntent é a intent que será aberta ao clicar na nova notificação gerada, nesse caso a HomeActivity
         */
        val intent = Intent(applicationContext, HomeActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP brings a running HomeActivity forward instead of stacking
        // another copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        //Builder é o objeto que receberá os dados para gerar a notificação
        val notification = NotificationCompat.Builder(this, "default")
                .setContentTitle(remoteMessage.notification?.title)
                .setContentText(remoteMessage.notification?.body)
                .setSmallIcon(R.drawable.simbolo_logo)
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .build()

        //NotificationManagerCompat é o objeto responsável por apresentar a notificação para o usuário
        NotificationManagerCompat.from(applicationContext)
                .notify(100, notification)
    }
}
