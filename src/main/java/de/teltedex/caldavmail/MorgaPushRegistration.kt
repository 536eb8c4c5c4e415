/*
 * Sends push tokens to the cloud controller in the background without blocking callers. Each call
 * launches its own coroutine on the IO dispatcher, and failures are only logged.
 */
package de.teltedex.caldavmail

import android.util.Log
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object MorgaPushRegistration {
    private const val TAG = "MOrgaPush"
    /**
     * SupervisorJob keeps one failed registration from cancelling the scope or other launches. The
     * scope is never cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun registerExistingSession() {
        scope.launch {
            runCatching { defaultMorgaCloudController().registerCurrentPlatformPushToken() }
                .onFailure {
                    Log.w(TAG, "Push-Registrierung konnte nicht angefordert werden.", it)
                }
        }
    }

    fun registerToken(token: String) {
        scope.launch {
            runCatching { defaultMorgaCloudController().registerPushToken(token) }
                .onSuccess { registered ->
                    if (registered == true) {
                        Log.i(TAG, "Push-Token wurde bei der MOrga-Cloud registriert.")
                    }
                }
                .onFailure {
                    Log.w(TAG, "Push-Token konnte nicht bei der MOrga-Cloud registriert werden.", it)
                }
        }
    }
}
