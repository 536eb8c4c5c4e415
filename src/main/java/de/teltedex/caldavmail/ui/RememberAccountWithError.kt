/*
 * Saves the remembered account while holding the shared notes preference lock, and reports
 * ordinary failures through a UI error state instead of throwing them.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.NotesRepository
import de.teltedex.caldavmail.domain.PreferencesStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun rememberAccountWithError(store: PreferencesStore, repository: NotesRepository, remembered: String, error: MutableState<String>) {
    try {
        // Waiting for the lock can still be cancelled; only the write inside it is shielded.
        notesViewPreferenceMutex.withLock {
            // The write finishes even if the calling scope is cancelled.
            withContext(NonCancellable) {
                saveRememberedAccount(store, repository, remembered)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation ends the caller instead of showing up as an error message.
        throw e
    } catch (e: Exception) {
        error.value = safeUiError(e)
    }
}
