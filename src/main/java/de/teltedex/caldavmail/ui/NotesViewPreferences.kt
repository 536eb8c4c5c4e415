/*
 * Keeps a notes view per scope: stage records it in memory, and flush, run by saveChanges on each
 * change, writes changed entries to the store under a mutex that load also takes.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.PreferencesStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NotesViewPreferences(private val store: PreferencesStore) {
    private val requested = MutableStateFlow<Map<String, NotesViewPreference>>(emptyMap())
    private val persisted = mutableMapOf<String, NotesViewPreference>()
    private val writes = Mutex()
    val saveError = MutableStateFlow<String?>(null)
    fun stage(scope: String, view: NotesViewPreference) =
        requested.update { if (it[scope] == view) it else it + (scope to view) }
    suspend fun load(scope: String): NotesViewPreference? {
        // Staged views win over the store, even before they are written.
        requested.value[scope]?.let { return it }
        val key = "notes-selection-$scope"
        return writes.withLock {
            requested.value[scope]
                ?: NotesViewPreference.decode(store.loadUiValue(key))
        }
    }
    suspend fun saveChanges(): Nothing = requested.collect { flush() }
    // Writes every staged view that differs from the last persisted one.
    suspend fun flush() = writes.withLock { try {
        while (true) {
            // Rereads requested on each pass, so views staged during a write are saved in the same
            // flush.
            val next = requested.value.entries.firstOrNull { persisted[it.key] != it.value } ?: break
            store.saveUiValue("notes-selection-${next.key}", next.value.encode())
            persisted[next.key] = next.value
        }
        saveError.value = null
        true
    } catch (error: CancellationException) { throw error } catch (error: Exception) {
        saveError.value = safeUiError(error)
        false
    } }
}
