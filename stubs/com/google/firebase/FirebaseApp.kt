// Stand-in for Firebase's FirebaseApp (firebase-common is not served by the registry): only the
// members the app calls. No app exists until a caller initializes one.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        private val apps = mutableListOf<FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.toList() }

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp = synchronized(apps) {
            apps.firstOrNull() ?: FirebaseApp().also { apps += it }
        }
    }
}
