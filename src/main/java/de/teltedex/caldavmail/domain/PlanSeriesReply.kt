/*
 * Asks the reader for a reply plan for an event's series, keyed by base UID and recurrence id. The
 * plan's end-date flag and its occurrences are returned, with occurrences mapped into the event's
 * calendar.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventReader
import java.time.Instant
import java.time.ZoneOffset

internal suspend fun planSeriesReply(
    inclusiveEndUtcMillis: Long?,
    draft: AccountDraft,
    collection: CalendarCollection,
    event: CalendarEvent,
): CalendarSeriesReplyPlan {
    // An optional inclusive end instant becomes a UTC date, for example 0 gives 1970-01-01. Null
    // sends no end date.
    val endDate = inclusiveEndUtcMillis?.let {
        Instant.ofEpochMilli(it).atOffset(ZoneOffset.UTC).toLocalDate()
    }
    val plan = CalDavEventReader()
        .planSeriesReply(
            draft.toProtocolSettings(),
            collection.url,
            event.calendarBaseUid(),
            event.recurrenceId.orEmpty(),
            endDate,
        )
    return CalendarSeriesReplyPlan(
        needsEndDate = plan.needsEndDate(),
        occurrences = plan.occurrences().map { occurrence ->
            occurrence.toDomain(event.calendarId, draft.calendarParticipantAddress())
        },
    )
}
