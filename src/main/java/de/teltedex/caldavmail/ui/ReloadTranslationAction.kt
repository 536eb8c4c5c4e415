/*
 * Binds a controller, an actor id and ten Compose state holders once, so a reload of translation
 * settings can later be started with a bare call from a coroutine. The holders themselves are
 * passed on, not their current values, so reloadTranslationSettings can read and update them while
 * it runs.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaTranslationSnapshot

private class ReloadTranslationAction(
    private val controller: MorgaCloudController,
    private val actorId: String,
    private val snapshot: MutableState<MorgaTranslationSnapshot?>,
    private val key: MutableState<String>,
    private val translationResult: MutableState<String>,
    private val transferMessage: MutableState<String>,
    private val creating: MutableState<Boolean>,
    private val language: MutableState<String>,
    private val drafts: MutableState<Map<String, String>>,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val error: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Named arguments map each holder to its parameter, including key going to onPlainKey.
        reloadTranslationSettings(
            controller = controller,
            actorId = actorId,
            onSnapshot = snapshot,
            onPlainKey = key,
            onResult = translationResult,
            onTransfer = transferMessage,
            onCreating = creating,
            onLanguage = language,
            onDrafts = drafts,
            onBusy = busy,
            onStatus = status,
            onError = error,
        )
    }
}
