package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {
    private val mutex = Mutex()

    // Fails with CalendarConflictChanged when the stored snapshot no longer matches `expected`.
    internal suspend fun adoptOriginalSourceIndex(
        expected: CalendarEventStoreSnapshot,
        scopes: Set<String>,
        bindings: List<CalendarOriginalSource>
    ) {
        // Holding the mutex across read, compare and write keeps another call on this instance
        // from changing the snapshot between the check and the write.
        mutex.withLock {
            val current = read()
            if (current != expected) throw CalendarConflictChanged()
            val next = current.withAuthoritativeOriginalSources(scopes, bindings)
            // Skips the write when adopting the bindings changes nothing.
            if (next != current) write(next, commitScopeIds = scopes)
        }
    }

    // Fails with CalendarConflictChanged when the stored snapshot no longer matches `expected`.
    internal suspend fun queueCalendarSourceDeletion(
        expected: CalendarEventStoreSnapshot,
        remote: MorgaCalendarDefinition
    ) {
        mutex.withLock {
            val current = read()
            if (current != expected) throw CalendarConflictChanged()
            val next = current.withCalendarSourceDeletion(remote)
            // Unlike adoption, this always writes, committing only the remote's source scope.
            write(next, commitScopeIds = setOf(remote.sourceId))
        }
    }
}
