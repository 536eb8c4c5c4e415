/*
 * Builds the lead-time choices and turns events into keyed reminder entries. Both entry functions
 * pass events through reminderEntry and then drop duplicate keys. reminderEntry skips events that
 * are cancelled, declined or have no non-negative lead time. The snapshot path groups records by
 * source, so cancellations and local series exceptions are matched within one source before
 * expansion.
 */
package de.teltedex.caldavmail.domain

/** `null` turns reminders off, `0` means when the event starts. */
val calendarReminderMinutes: List<Int?> = listOf(null, 0) +
    (calendarSnoozeMinutes + listOf(7, 10, 12, 14).map { it * 1_440 }).sorted()

/**
 * This is the largest non-null choice plus one day, in milliseconds: if that choice were 20160
 * minutes (14 days), the result would be 15 days.
 */
val calendarReminderLookaheadMillis: Long =
    (calendarReminderMinutes.filterNotNull().max().toLong() * 60_000L) + 24 * 60 * 60_000L

/**
 * A non-preset current value is merged in sorted order after the null entry, so 45 yields null,
 * then the presets with 45 among them.
 */
fun calendarReminderChoices(current: Int?): List<Int?> =
    if (current == null || current in calendarReminderMinutes) calendarReminderMinutes
    else (listOf(null) + (calendarReminderMinutes.filterNotNull() + current).sorted())

/**
 * `from` and `through` bound the start times of the occurrences considered.
 */
fun calendarReminderEntries(
    events: List<CalendarEvent>,
    from: Long,
    through: Long,
): Sequence<CalendarReminderEntry> = events.asSequence()
    .filter { it.startEpochMillis in from..through }
    .mapNotNull(::reminderEntry)
    .distinctBy { it.key }

internal fun reminderEntry(event: CalendarEvent): CalendarReminderEntry? {
    val minutes = event.reminderMinutes?.takeIf { it >= 0 } ?: return null
    if (event.cancellation != null || event.participationStatus == InvitationAnswer.DECLINED) return null
    // Because the unit separator joins calendar, uid, recurrence id, start and lead time, a
    // changed lead time or moved occurrence produces a new key.
    val key = listOf(
        event.calendarId,
        event.uid,
        event.recurrenceId.orEmpty(),
        event.startEpochMillis,
        minutes,
    ).joinToString(separator = "\u001F")
    return CalendarReminderEntry(
        key = key,
        event = event,
        dueAt = event.startEpochMillis - minutes * 60_000L,
    )
}

/**
 * Collects reminders due within `from`..`through`. Local series masters are
 * expanded over that interval shifted by each event's reminder lead time.
 */
internal fun CalendarEventStoreSnapshot.remindersDueInRange(
    from: Long,
    through: Long,
    includeSource: (String) -> Boolean = { true },
): Sequence<CalendarReminderEntry> = records.filter { !it.deleted && includeSource(it.sourceId) }
    .groupBy { it.sourceId }
    .values
    .asSequence()
    .flatMap { sourceRecords ->
        val events = withCalendarFileCancellations(sourceRecords.map { it.event })
        // Recurrence ids of local exception events, grouped by base uid, are handed to the master
        // with that uid when it is expanded.
        val exceptionsByBase = events.asSequence()
            .filter { it.origin == CalendarEventOrigin.MORGA_LOCAL && !it.recurrenceId.isNullOrBlank() }
            .groupBy { calendarBaseUid(it) }
            .mapValues { (_, exceptions) -> exceptions.map { checkNotNull(it.recurrenceId) } }
        events.asSequence().flatMap { calendarEvent ->
            val leadTime = calendarEvent.reminderMinutes?.takeIf { it >= 0 }?.let { it * 60_000L }
                ?: return@flatMap emptySequence()
            if (calendarEvent.cancellation != null) emptySequence()
            else if (calendarEvent.isLocalSeriesMaster()) {
                // Starts are searched over the due window shifted by the lead time, because due
                // equals start minus lead: a 30-minute lead with a 9:00–10:00 window covers starts
                // from 9:30 to 10:30.
                expandLocalSeries(
                    master = calendarEvent,
                    exceptions = exceptionsByBase[calendarEvent.uid].orEmpty(),
                    from = from + leadTime,
                    to = through + leadTime + 1L,
                ).asSequence()
            } else sequenceOf(calendarEvent)
        }
    }
    .mapNotNull(::reminderEntry)
    .filter { it.dueAt in from..through }
    .distinctBy { it.key }

/** Called as a plain function by the reminder workers; the same rule as the extension. */
@JvmName("remindersDueInRangeOf")
internal fun remindersDueInRange(
    snapshot: CalendarEventStoreSnapshot,
    from: Long,
    through: Long,
    includeSource: (String) -> Boolean = { true },
): Sequence<CalendarReminderEntry> = snapshot.remindersDueInRange(from, through, includeSource)
