package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
) : CalendarEventStore {
    private val mutex = Mutex()
    private val cloudMutex = Mutex()

    // Takes the cloud lock, commits the calendar store under its own lock when the store
    // belongs to the given user, and then runs the collection synchronizer.
    override suspend fun synchronizeCloud(
        userId: String,
        transport: CollectionTransport,
        syncedDeviceSources: Set<String>,
        ensureDefaultCalendar: Boolean
    ): CollectionSyncResult = cloudMutex.withLock {
        require(userId.isNotBlank())
        transport.commitLocally { mutex.withLock {
            val current = read()
            var snapshot = current
            // An empty cloudUserId means the store is not bound yet. A store bound to another user
            // fails before anything is written.
            if (current.cloudUserId.isNotEmpty() && current.cloudUserId != userId) {
                throw IllegalArgumentException(
                    "Der Kalenderspeicher ist bereits einem anderen MOrga-Benutzer zugeordnet. Es wurden keine Daten übertragen."
                )
            }
            if (!current.coreInitialized ||
                !current.calendarCatalogInitialized ||
                current.cloudUserId.isEmpty()
            ) {
                snapshot =
                    current.copy(
                        0L,
                        cloudUserId = userId,
                        coreInitialized = true,
                        calendarCatalogInitialized = true
                    )
            }
            // A tombstoned default calendar counts as deleted, so it is not recreated.
            if (ensureDefaultCalendar &&
                current.calendars.none { it.id == "00000000-0000-4000-8000-000000000000" } &&
                current.calendarTombstones.none { it.id == "00000000-0000-4000-8000-000000000000" }
            ) {
                // Builds on snapshot, not current, so the initialization changes above are kept.
                snapshot =
                    snapshot.copy(
                        calendars = snapshot.calendars + MorgaCalendarDefinition(
                            id = "00000000-0000-4000-8000-000000000000",
                            displayName = "MOrga"
                        )
                    )
            }
            // Skips the write when nothing changed.
            if (snapshot != current) write(snapshot)
        } }
        // Runs after the store lock is released but still under cloudMutex.
        CollectionSynchronizer(
            CalendarCollectionSyncStore(this, syncedDeviceSources),
            setOf("calendar.event", "calendar.source")
        ).synchronize(transport)
    }
}
