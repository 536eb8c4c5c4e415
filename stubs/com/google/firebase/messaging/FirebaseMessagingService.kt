// Stand-in for Firebase Cloud Messaging's service base class (firebase-messaging is not served by
// the registry): a plain Service whose callbacks the app overrides; nothing is ever pushed to it.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
