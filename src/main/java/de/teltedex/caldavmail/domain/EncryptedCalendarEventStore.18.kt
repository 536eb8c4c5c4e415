package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val originals: CalendarOriginalDocuments,
) : CalendarEventStore {
    /**
     * Serializes the read, check and write so concurrent moves cannot interleave.
     */
    private val mutex = Mutex()

    private suspend fun moveLocalFamily(
        original: CalendarEvent,
        edited: CalendarEvent,
        cloudEligible: Boolean,
        series: Boolean,
    ): CalendarEvent = mutex.withLock {
        require(
            original.origin == CalendarEventOrigin.MORGA_LOCAL &&
                original.uid.isNotBlank() &&
                original.recurrenceId.isNullOrBlank() &&
                isLocalSeriesMaster(original) == series
        )
        require(
            edited.origin == CalendarEventOrigin.MORGA_LOCAL &&
                edited.uid == original.uid &&
                edited.recurrenceId.isNullOrBlank() &&
                edited.calendarId.isNotBlank() &&
                edited.calendarId != original.calendarId
        )
        val current = read()
        val active = current.records.filterNot { it.deleted }
        val target = active.filter { it.sourceId == edited.calendarId }
        check(target.all { it.event.origin == CalendarEventOrigin.MORGA_LOCAL }) {
            "Der Zielkalender ist kein lokaler MOrga-Kalender."
        }
        // The target calendar must not already hold any event of this series, or the moved UIDs
        // would collide.
        check(target.none { calendarBaseUid(it.event) == original.uid }) {
            "Im Zielkalender gibt es bereits einen Termin mit dieser Serienkennung."
        }
        val family = active.filter {
            it.sourceId == original.calendarId &&
                it.event.origin == CalendarEventOrigin.MORGA_LOCAL &&
                calendarBaseUid(it.event) == original.uid
        }
        val master = family.singleOrNull { it.event.recurrenceId.isNullOrBlank() }
        // Equality with the stored master detects an event changed since it was opened; a
        // non-series move must find exactly one record, and no record may carry a conflict.
        check(
            master?.event == original &&
                (series || family.size == 1) &&
                family.none { it.conflict != null }
        ) { "Der Termin hat sich geändert. Bitte erneut öffnen." }
        val result = if (family.any { it.original != null }) {
            // Families with stored original documents are moved together with those documents.
            val next = moveStoredOriginalFamily(originals, current, family, edited, cloudEligible)
            write(next)
            // Here master is non-null because the check above required master?.event to equal
            // original.
            next.records.single { it.recordId == master!!.recordId }.event
        } else {
            val ids = family.map { it.recordId }.toHashSet()
            val now = currentMorgaEpochMillis()
            val next = current.records.map { record ->
                if (record.recordId !in ids) {
                    record
                } else {
                    // Only the master takes the edited fields; occurrences keep their own data and
                    // just change calendar.
                    val target = if (record == master) edited else record.event
                    record.copy(
                        sourceId = edited.calendarId,
                        event = target.copy(
                            calendarId = edited.calendarId,
                            sourceName = edited.sourceName,
                        ),
                        dirty = record.dirty || cloudEligible,
                        lastModifiedAt = now,
                        localVersion = record.localVersion + 1,
                    )
                }
            }
            write(current.copy(records = next))
            edited
        }
        result
    }

}
