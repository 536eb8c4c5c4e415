/*
 * Handles Firebase messaging callbacks. A new token is passed to push registration once secure
 * storage is initialized. Every incoming message, whatever its payload, posts the same generic
 * notification, which opens MainActivity. The channel is created before each post because Android
 * O and later need one to show the notification.
 */
package de.teltedex.caldavmail

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import de.teltedex.caldavmail.domain.initializeSecureStorage
import java.util.concurrent.atomic.AtomicInteger

class MorgaFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Initialized here as in the sync service, before the token goes into the domain layer.
        initializeSecureStorage(applicationContext)
        MorgaPushRegistration.registerToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        createChannel()
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent. FLAG_IMMUTABLE keeps it from being changed by other apps.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_morga_notification)
            .setContentTitle("MOrga")
            .setContentText("Neue Informationen sind verfügbar.")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(openApp)
            .build()
        // Any failure while posting is dropped, so the message callback never throws from here.
        runCatching {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_IDS.incrementAndGet(), notification)
        }
    }

    private fun createChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "MOrga-Aktualisierungen",
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        channel.description = "Hinweise auf neue synchronisierbare Informationen"
        // Creating a channel whose ID already exists does not duplicate it, so calling this for
        // every message is harmless.
        manager.createNotificationChannel(channel)
    }

    private companion object {
        const val CHANNEL_ID = "morga_updates"
        /**
         * Each message takes the next ID, starting at 20001, so a new notification never replaces
         * an earlier one. The counter restarts with the process.
         */
        val NOTIFICATION_IDS = AtomicInteger(20_000)
    }
}
