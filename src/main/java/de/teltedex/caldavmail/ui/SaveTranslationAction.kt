/*
 * Binds everything a non-forced save of translation settings needs, so the save can be started
 * with a bare call from a coroutine. Drafts and the result, status, busy and error fields are
 * state holders the callee can read and update. The original field is a plain Map reference taken
 * when the action is built, not a state holder, so reassigning the caller's map afterwards does
 * not reach this action.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaTranslationSnapshot

private class SaveTranslationAction(
    private val snapshot: MutableState<MorgaTranslationSnapshot?>,
    private val key: MutableState<String>,
    private val controller: MorgaCloudController,
    private val actorId: String,
    private val drafts: MutableState<Map<String, String>>,
    private val original: Map<String, String>,
    private val translationResult: MutableState<String>,
    private val transferMessage: MutableState<String>,
    private val creating: MutableState<Boolean>,
    private val language: MutableState<String>,
    private val status: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
) {
    suspend operator fun invoke() {
        // forceCreate is false here; SaveTranslationForcedAction makes the same call with true.
        saveTranslationSettings(
            snapshot = snapshot,
            key = key,
            controller = controller,
            actorId = actorId,
            drafts = drafts,
            original = original,
            onResult = translationResult,
            onTransfer = transferMessage,
            onCreating = creating,
            onLanguage = language,
            onStatus = status,
            onBusy = busy,
            onError = error,
            forceCreate = false,
        )
    }
}
