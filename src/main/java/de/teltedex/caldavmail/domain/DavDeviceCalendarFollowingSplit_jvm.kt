/*
 * Wraps three CalendarFileCodec operations used to split a recurring series at a following
 * occurrence: locating the cut, forking the master under a new uid, and materializing one
 * occurrence. Each runs inside CalendarFileCodec.withTimeZoneContext, using the document's
 * interpretation zone or, when that is empty, calendarOriginalDefaultTimeZone(). The private
 * protocolIdentity extension turns a component into the codec's DocumentComponent key from its
 * uid, recurrence id, value type and time zone.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarFileCodec
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

private fun CalendarOriginalComponent.protocolIdentity() =
    CalendarFileCodec.DocumentComponent(uid, recurrenceId, valueType, timeZone)

/**
 * Finds where the following part of [master]'s series starts under [shortenedRule] and formats that start
 * as a recurrence id: a date for all-day events, a UTC date-time otherwise.
 */
fun davCalendarFollowingCut(
    before: CalendarOriginalDocument,
    master: CalendarOriginalComponent,
    shortenedRule: String
): DavCalendarFollowingCut {
    // An empty interpretation zone falls back to the default, so the codec always gets a non-empty
    // zone context.
    val context = before.reference.interpretationTimeZone.ifEmpty { calendarOriginalDefaultTimeZone() }
    return CalendarFileCodec.withTimeZoneContext(context) {
        val result = CalendarFileCodec.originalFollowingSplitBoundary(before.text, master.protocolIdentity(), shortenedRule)
        // Pairs components with parsed events by position; single throws unless exactly one
        // component equals master.
        val source = before.components.zip(readEvents(before)).single { it.first == master }.second
        val instant = Instant.ofEpochMilli(result.startEpochMillis)
        // All-day starts take their date in the event's own zone: an instant at 23:30 UTC lands on
        // the next calendar day in a zone ahead of UTC.
        val dateTime = if (source.allDay) {
            DateTimeFormatter.BASIC_ISO_DATE.format(instant.atZone(ZoneId.of(source.timeZoneId)).toLocalDate())
        } else DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC).format(instant)
        DavCalendarFollowingCut(result.startEpochMillis, dateTime)
    }
}

fun forkDavCalendarFollowingMaster(
    before: CalendarOriginalDocument,
    master: CalendarOriginalComponent,
    newUid: String
): String {
    val context = before.reference.interpretationTimeZone.ifEmpty { calendarOriginalDefaultTimeZone() }
    return CalendarFileCodec.withTimeZoneContext(context) {
        CalendarFileCodec.forkOriginalMaster(before.text, master.protocolIdentity(), newUid)
    }
}

/** Materializes the occurrence [recurrenceId] of [master], under the given edit time when [revisionEpochMillis] is set. */
fun materializeDavCalendarFollowingOccurrence(
    text: String,
    master: CalendarOriginalComponent,
    recurrenceId: String,
    context: String,
    revisionEpochMillis: Long?
): String {
    val zone = context.ifEmpty { calendarOriginalDefaultTimeZone() }
    return CalendarFileCodec.withTimeZoneContext(zone) {
        // Without a revision time the occurrence is materialized directly; otherwise the same call
        // runs under withOriginalEditTime.
        if (revisionEpochMillis == null) {
            CalendarFileCodec.materializeOriginalOccurrence(text, master.protocolIdentity(), recurrenceId, "UTC", true)
        } else {
            CalendarFileCodec.withOriginalEditTime(revisionEpochMillis) {
                CalendarFileCodec.materializeOriginalOccurrence(text, master.protocolIdentity(), recurrenceId, "UTC", true)
            }
        }
    }
}
