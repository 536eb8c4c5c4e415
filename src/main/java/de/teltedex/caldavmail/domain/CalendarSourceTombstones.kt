/*
 * Keeps tombstones for deleted calendar sources consistent inside a CalendarEventStoreSnapshot.
 * withCalendarSourceDeletion moves a calendar into the tombstones, withRestoredEmptyCalendar moves
 * one back, and retainCalendarTombstones merges an earlier snapshot's tombstones into a later one
 * and raises cloudSourceFormats to match. Each of these returns a new copy and calls
 * validateCalendarTombstones on it last, so a broken rule fails the call rather than yielding a
 * snapshot.
 */
package de.teltedex.caldavmail.domain

internal fun CalendarEventStoreSnapshot.validateCalendarTombstones() {
    // There may be at most 100,000 tombstones, and each id may appear only once.
    require(calendarTombstones.size <= 100_000 && calendarTombstones.distinctBy { it.id }.size == calendarTombstones.size)
    val active = calendars.map { it.id }.toSet()
    val scopes = calendarTombstones.map { it.sourceId }.toSet()
    // Every tombstone's sourceId must be an authoritative original source scope.
    require(authoritativeOriginalSourceScopes.containsAll(scopes))
    calendarTombstones.forEach { source ->
        require(
            source.id.isNotBlank() && source.id.length <= 200 &&
                source.version > 0L && source.id !in active,
        )
        // Each tombstone is decoded again from its own encoded form and revision; the result is
        // unused, so only the call's own checks take effect.
        MorgaCalendarDefinition.decode(source.id, source.encode(), source.revision)
    }
    // No undeleted record and no original source may remain in any tombstoned scope.
    require(
        records.none { !it.deleted && it.sourceId in scopes } &&
            originalSources.none { it.sourceId in scopes },
        "Eine gelöschte Kalenderquelle darf keine aktiven Daten enthalten.",
    )
}

internal fun CalendarEventStoreSnapshot.withCalendarSourceDeletion(
    remote: MorgaCalendarDefinition,
): CalendarEventStoreSnapshot {
    // An active calendar takes precedence; otherwise an existing tombstone is the base, so
    // deleting twice compares against that tombstone and bumps it.
    val current = calendars.firstOrNull { it.id == remote.id }
        ?: calendarTombstones.firstOrNull { it.id == remote.id }
    // The remote revision may equal, but not fall below, both the stored entry's revision and the
    // recorded cloud format's revision; where neither exists the floor is 0.
    require(
        remote.revision >= maxOf(
            current?.revision ?: 0L,
            cloudSourceFormats[remote.id]?.revision ?: 0L,
        ),
    )
    require(
        records.none { !it.deleted && it.sourceId == remote.sourceId } &&
            originalSources.none { it.sourceId == remote.sourceId },
    )
    // Unless the scope is already authoritative, no record in it, even a deleted one, may still
    // hold an original.
    require(
        remote.sourceId in authoritativeOriginalSourceScopes ||
            records.none { it.sourceId == remote.sourceId && it.original != null },
        "Der ältere Originalbestand muss vor der Quellenlöschung ausdrücklich eingeordnet werden.",
    )
    require(current == null || current.version < Long.MAX_VALUE)
    // The version continues from the current entry (4 becomes 5), or is 1 on a first deletion, and
    // the check above keeps the +1 from overflowing; the current name is kept over the remote one.
    val removed = remote.copy(
        name = current?.name ?: remote.name,
        version = 1L + (current?.version ?: 0L),
        dirty = true,
    )
    return copy(
        calendars = calendars.filterNot { it.id == remote.id },
        calendarTombstones = calendarTombstones.filterNot { it.id == remote.id } + removed,
    ).withAuthoritativeOriginalSources(setOf(remote.sourceId), emptyList())
        .observeCloudSourceFormat(remote.id, 2, remote.revision)
        .also { it.validateCalendarTombstones() }
}

internal fun CalendarEventStoreSnapshot.withRestoredEmptyCalendar(
    id: String,
): CalendarEventStoreSnapshot {
    // This fails unless exactly one tombstone has the id; the restored calendar keeps its revision
    // and gets its version plus one.
    val removed = calendarTombstones.single { it.id == id }
    require(removed.version < Long.MAX_VALUE)
    val active = removed.copy(
        version = removed.version + 1L,
        dirty = true,
    )
    return copy(
        calendars = calendars + active,
        calendarTombstones = calendarTombstones.filterNot { it.id == id },
    ).withAuthoritativeOriginalSources(setOf(removed.sourceId), emptyList())
        .also { it.validateCalendarTombstones() }
}

internal fun CalendarEventStoreSnapshot.retainCalendarTombstones(
    before: CalendarEventStoreSnapshot,
    restoring: Set<String> = emptySet(),
): CalendarEventStoreSnapshot {
    if (calendarTombstones.isEmpty() && before.calendarTombstones.isEmpty()) return this
    // Earlier tombstones form the base, minus the ids being restored, so only this snapshot's own
    // tombstones can keep those ids.
    val tombstones = before.calendarTombstones
        .filterNot { it.id in restoring }
        .associateBy { it.id }
        .toMutableMap()
    calendarTombstones.forEach { incoming ->
        val current = tombstones[incoming.id]
        // An incoming tombstone may not step back: against a retained entry with version 5 and
        // revision 7, an incoming version 4 or revision 6 fails.
        require(current == null || (incoming.version >= current.version && incoming.revision >= current.revision))
        tombstones[incoming.id] = incoming
    }
    val formats = cloudSourceFormats.toMutableMap()
    // Every kept tombstone, whether earlier or incoming, raises its format to at least minimum
    // version 2 and at least its own revision.
    tombstones.values.forEach { calendar ->
        val current = formats[calendar.id]
        formats[calendar.id] = CalendarCloudRecordFormat(
            minimumVersion = maxOf(2, current?.minimumVersion ?: 2),
            revision = maxOf(calendar.revision, current?.revision ?: 0L),
        )
    }
    validateCalendarCloudFormats(formats)
    return copy(
        calendarTombstones = tombstones.values.toList(),
        cloudSourceFormats = formats,
    ).also { it.validateCalendarTombstones() }
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("retainCalendarTombstonesOf")
internal fun retainCalendarTombstones(snapshot: CalendarEventStoreSnapshot, before: CalendarEventStoreSnapshot, restoring: Set<String> = emptySet()): CalendarEventStoreSnapshot =
    snapshot.retainCalendarTombstones(before, restoring)

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("validateCalendarTombstonesOf")
internal fun validateCalendarTombstones(snapshot: CalendarEventStoreSnapshot): Unit =
    snapshot.validateCalendarTombstones()

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("withRestoredEmptyCalendarOf")
internal fun withRestoredEmptyCalendar(snapshot: CalendarEventStoreSnapshot, id: String): CalendarEventStoreSnapshot =
    snapshot.withRestoredEmptyCalendar(id)

/** The two-argument form this file's checks are written in; the message is fixed text. */
private fun require(value: Boolean, message: String) = require(value) { message }
