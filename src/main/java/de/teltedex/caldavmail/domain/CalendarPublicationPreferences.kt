/*
 * Stores each account's enabled source ids as one encoded value in the preferences store, and a
 * single mutex serializes every read and write. The lock is not reentrant, so an operation passed
 * to ifEnabled must not call enabled, set or ifEnabled on the same instance.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Persists the calendar sources selected for publication per account.
class CalendarPublicationPreferences(
    private val store: PreferencesStore,
) {
    private val mutex = Mutex()
    val changes = MutableStateFlow(0L)

    private fun key(accountId: String): String {
        // Ids outside 1 to 64 letters, digits or hyphens throw IllegalArgumentException, and
        // withLock still releases the lock.
        require(accountId.matches(Regex("[a-zA-Z0-9-]{1,64}")))
        return "calendar-publications-$accountId"
    }

    suspend fun enabled(accountId: String): Set<String> = mutex.withLock {
        read(accountId)
    }

    suspend fun set(
        accountId: String,
        sourceId: String,
        enabled: Boolean,
    ): Set<String> = mutex.withLock {
        val previous = read(accountId)
        val next = if (enabled) previous + sourceId else previous - sourceId
        // Enabling an id that is already present gives an equal set, so nothing is written and
        // changes keeps its value.
        if (previous != next) {
            store.saveUiValue(key(accountId), CollectionFields.encode(*next.toTypedArray()))
            changes.value += 1
        }
        next
    }

    suspend fun ifEnabled(
        accountId: String,
        sourceId: String,
        operation: suspend () -> Unit,
    ) = mutex.withLock {
        if (sourceId in read(accountId)) operation()
    }

    private suspend fun read(accountId: String): Set<String> {
        val encoded = store.loadUiValue(key(accountId))
        val decoded = encoded?.let(CollectionFields::decode)
        // A missing key gives an empty set.
        return decoded?.toSet().orEmpty()
    }
}
