/*
 * Makes the same call as SaveTranslationAction, with forceCreate set to true, so a caller picks
 * the save mode by choosing the class and passes no flag at call time. Drafts and the result,
 * status, busy and error fields are state holders the callee can read and update. The original
 * field is a plain Map reference taken at construction.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaTranslationSnapshot

private class SaveTranslationForcedAction(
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
        // Named arguments make the parameter order irrelevant, and only forceCreate differs from
        // the non-forced save.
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
            forceCreate = true,
        )
    }
}
