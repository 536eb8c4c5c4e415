// Stand-in for Firebase Cloud Messaging's message (firebase-messaging is not served by the registry).
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String> = emptyMap())
