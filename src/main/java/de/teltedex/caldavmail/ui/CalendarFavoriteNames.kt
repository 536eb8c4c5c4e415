package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.defaultPreferencesStore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Custom display names for calendar favorites, kept in the local preferences store as
// alternating id/name entries.
object CalendarFavoriteNames {
    private const val key = "calendar-favorite-names"
    private val mutex = Mutex()

    // Bumped on every save so observers can refresh.
    val changes = MutableStateFlow(0L)

    suspend fun load(): Map<String, String> {
        val raw = defaultPreferencesStore().loadUiValue(key) ?: return emptyMap()
        // A trailing id without a name is dropped, and for a repeated id the later name wins.
        return CollectionFields.decode(raw)
            .chunked(2)
            .mapNotNull { pair -> pair.getOrNull(1)?.let { pair.first() to it } }
            .toMap()
    }

    suspend fun save(id: String, name: String) {
        // Holding the lock across load and save keeps two concurrent saves from each reading the
        // old map and losing one update.
        mutex.withLock {
            val all = load()
            // An empty name removes the custom name instead of storing it.
            val updated = if (name.isEmpty()) all - id else all + (id to name)
            defaultPreferencesStore().saveUiValue(key, CollectionFields.encode(*updated.flatMap { listOf(it.key, it.value) }.toTypedArray()))
            changes.update { it + 1 }
        }
    }
}
