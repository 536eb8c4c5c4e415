/*
 * Saves the chosen contact book under a fixed preference key, then copies it into UI state and
 * clears the open flag. Those state changes happen only after the write succeeds, so a failed save
 * leaves the previous choice in place.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.PreferencesStore
import java.util.concurrent.CancellationException

private suspend fun saveContactBookPreference(
    preferences: PreferencesStore,
    id: String,
    preferred: MutableState<String>,
    open: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Only the identifier of the chosen contact book is stored.
    try {
        preferences.saveUiValue("preferred-contact-book", id)
        preferred.value = id
        open.value = false
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (problem: Exception) {
        error.value = safeUiError(problem)
    } finally {
        busy.value = false
    }
}
