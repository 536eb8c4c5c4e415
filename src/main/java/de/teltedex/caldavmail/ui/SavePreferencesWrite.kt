/*
 * Saves a preferences snapshot under a mutex and records which revision reached storage, clearing
 * or setting a localized storage status. A queued write goes ahead only if its revision still
 * equals the current revision state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.PreferencesStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun savePreferencesWrite(
    preferenceWrites: Mutex,
    revision: Long,
    preferencesStore: PreferencesStore,
    preferences: MailPreferences,
    rootI18n: MorgaI18n,
    preferenceRevisionState: MutableLongState,
    savedPreferenceRevisionState: MutableLongState,
    storageStatusState: MutableState<String?>
) {
    // Serialize writes so an older preference snapshot cannot overwrite a newer
    // one. The revision guard ensures queued older edits are discarded.
    preferenceWrites.withLock {
        // Example: writes for revisions 3 and 4 wait behind a running save; when 3 takes the lock
        // the current revision is already 4, so 3 returns and only 4 is saved.
        if (revision != preferenceRevisionState.longValue) {
            return
        }
        try {
            preferencesStore.save(preferences)
            // Set only after save returns, so a failed save leaves the last persisted revision
            // unchanged.
            savedPreferenceRevisionState.longValue = revision
            storageStatusState.value = null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failed save keeps the earlier saved revision and shows a sanitized error message.
            storageStatusState.value =
                rootI18n.text(
                    "storage.preferences_save_failed",
                    mapOf("error" to error.safeUiError())
                )
        }
    }
}
