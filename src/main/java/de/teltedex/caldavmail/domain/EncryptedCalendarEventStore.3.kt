package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class EncryptedCalendarEventStore(
    private val mutex: Mutex
) : CalendarEventStore {
    override suspend fun renameMorgaCalendar(sourceId: String, name: String) {
        mutex.withLock {
            val trimmedName = name.trim()
            // After trimming, a name must be 1 to 120 characters on a single line.
            require(trimmedName.isNotEmpty() && trimmedName.length <= 120 && '\n' !in trimmedName && '\r' !in trimmedName) {
                "Ungültiger MOrga-Kalendername."
            }
            val snapshot = read()
            // The default calendar file source may not have a stored definition yet.
            val calendar = snapshot.calendars.firstOrNull { it.sourceId == sourceId }
                ?: MorgaCalendarDefinition(
                    "00000000-0000-4000-8000-000000000000",
                    "MOrga"
                ).takeIf { sourceId == defaultCalendarFileSourceId }
                ?: error("Der MOrga-Kalender ist nicht verfügbar.")
            // An unchanged name returns early, so the version is not bumped and nothing is
            // written.
            if (calendar.name == trimmedName) return
            val updated = calendar.copy(name = trimmedName, version = calendar.version + 1L, dirty = true)
            // Removing by id and then appending keeps one entry per calendar, and adds the default
            // definition when none was stored.
            write(snapshot.copy(calendars = snapshot.calendars.filterNot { it.id == calendar.id } + updated))
        }
    }

    internal suspend fun receiveCalendarDefinition(id: String, remote: CollectionRemote) {
        mutex.withLock {
            val snapshot = read()
            val updated = snapshot.receiveCalendarCloudDefinition(id, remote)
            if (updated != snapshot) write(updated, false)
        }
    }
}
