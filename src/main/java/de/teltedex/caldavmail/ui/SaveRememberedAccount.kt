/*
 * Persists the remembered account separately for each repository scope.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NotesRepository
import de.teltedex.caldavmail.domain.PreferencesStore

internal suspend fun saveRememberedAccount(store: PreferencesStore, repository: NotesRepository, remembered: String) {
    // A scope of "work" yields the key "notes-reminder-account-work".
    store.saveUiValue("notes-reminder-account-" + repository.scope, remembered)
}
