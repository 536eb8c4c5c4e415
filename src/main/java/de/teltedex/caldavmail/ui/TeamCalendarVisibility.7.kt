/*
 * Works out which team calendar events are visible and how events are laid out on a calendar grid
 * with time buffers. rememberVisibleTeamEvents caches the filtered events for the current Compose
 * inputs and wraps any failure in a Result. calendarBufferGridProjection merges the shifted
 * intervals from teamCalendarDisplayEvents with the virtual before and after segments from
 * ownCalendarTimeBufferSegments. It also keeps a map from each displayed event back to its real
 * event. The two other helpers find own calendars whose events leave a buffer side unset, and the
 * buffer values that several share settings agree on.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.CalendarShowAs
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.calendarDisplayInterval
import de.teltedex.caldavmail.domain.isDeviceCalendarSource
import de.teltedex.caldavmail.domain.isMorgaLocalCalendarSource

@Composable
internal fun rememberVisibleTeamEvents(
    calendars: List<TeamCalendarFeed>,
    selectedIds: Set<String>,
    window: CalendarWindow,
    includeTimeBuffers: Boolean = false,
): Result<List<CalendarEvent>> {
    val i18n = LocalMorgaI18n.current
    // The localizer is a remember key, so a language change recomputes the title and calendar
    // names. runCatching turns an exception from the filtering into a failed Result instead of
    // breaking composition.
    return remember(calendars, selectedIds, window, i18n, includeTimeBuffers) {
        runCatching {
            visibleTeamCalendarEvents(
                calendars,
                selectedIds,
                window,
                i18n.text("team_calendar.busy_block"),
                includeTimeBuffers,
            ) { calendar -> teamCalendarName(calendar, i18n) }
        }
    }
}

internal fun teamCalendarDisplayEvents(
    calendars: List<TeamCalendarFeed>,
    events: List<CalendarEvent>,
): Map<CalendarEvent, CalendarEvent> {
    // associateBy keeps the last feed when sourceIds repeat. An event whose calendar is not
    // listed, or whose feed gives no display interval, is skipped.
    val calendarById = calendars.associateBy { it.sourceId }
    return buildMap {
        events.forEach { event ->
            val calendar = calendarById[event.calendarId] ?: return@forEach
            val interval = calendar.calendarDisplayInterval(event) ?: return@forEach
            // Only events whose interval actually moved are mapped, so callers must fall back to
            // the event itself, as calendarBufferGridProjection does.
            if (interval.startEpochMillis == event.startEpochMillis &&
                interval.endEpochMillis == event.endEpochMillis
            ) {
                return@forEach
            }
            put(
                event,
                event.copy(
                    startEpochMillis = interval.startEpochMillis,
                    endEpochMillis = interval.endEpochMillis,
                ),
            )
        }
    }
}

/**
 * Each side gets a value only when every entry agrees. For example, before minutes 10 and 10 give
 * 10, while 10 and 15 give null. An empty list gives null on both sides.
 */
internal fun commonCalendarBufferDefaults(
    defaults: List<CalendarShareTimeBuffers>,
): CalendarEventTimeBuffers = CalendarEventTimeBuffers(
    beforeMinutes = defaults.map { it.beforeMinutes }.distinct().singleOrNull(),
    afterMinutes = defaults.map { it.afterMinutes }.distinct().singleOrNull(),
)

internal fun ownCalendarIdsWithInheritedBuffers(
    calendars: List<TeamCalendarFeed>,
    events: List<CalendarEvent>,
): Set<String> {
    val ownCalendarIds = calendars
        .filter { it.role == "owner" && !it.unverified }
        .mapTo(hashSetOf()) { it.sourceId }
    // An event counts if it is not cancelled, comes from CalDAV, an own feed, a local or a device
    // source, and has no teamTimeBuffers or one side unset. linkedSetOf keeps first-seen calendar
    // order without duplicates.
    return events.asSequence()
        .filter { event ->
            event.cancellation == null &&
                (
                    event.origin == CalendarEventOrigin.CALDAV ||
                        event.calendarId in ownCalendarIds ||
                        isMorgaLocalCalendarSource(event.calendarId) ||
                        event.calendarId.isDeviceCalendarSource()
                    ) &&
                (
                    event.teamTimeBuffers?.beforeMinutes == null ||
                        event.teamTimeBuffers.afterMinutes == null
                    )
        }
        .mapTo(linkedSetOf()) { it.calendarId }
}

internal fun calendarBufferGridProjection(
    calendars: List<TeamCalendarFeed>,
    events: List<CalendarEvent>,
    showOwnBuffers: Boolean,
    ownDefaults: Map<String, CalendarEventTimeBuffers>,
    title: (CalendarEvent) -> String,
): CalendarBufferGridProjection {
    val teamDisplayEvents = teamCalendarDisplayEvents(calendars, events)
    val ownBufferSegments = when {
        showOwnBuffers -> ownCalendarTimeBufferSegments(calendars, events, ownDefaults, title)
        else -> emptyMap()
    }
    // The display list holds the events, with team intervals swapped in, followed by the virtual
    // buffer segments.
    val displayEvents = events.map { teamDisplayEvents[it] ?: it } + ownBufferSegments.keys
    // The team map is inverted to display to actual, while the buffer segments already map each
    // virtual event to its real event.
    val actualByDisplay = buildMap {
        teamDisplayEvents.forEach { (actual, display) -> put(display, actual) }
        putAll(ownBufferSegments)
    }
    return CalendarBufferGridProjection(displayEvents, actualByDisplay)
}

internal fun ownCalendarTimeBufferSegments(
    calendars: List<TeamCalendarFeed>,
    events: List<CalendarEvent>,
    ownDefaults: Map<String, CalendarEventTimeBuffers> = emptyMap(),
    title: (CalendarEvent) -> String,
): Map<CalendarEvent, CalendarEvent> {
    val calendarById = calendars.associateBy { it.sourceId }
    return events.asSequence()
        .filter { it.cancellation == null }
        .filter { event ->
            val calendar = calendarById[event.calendarId]
            // Events of a known feed only get buffer segments when that feed is a verified own calendar.
            calendar == null || calendar.role == "owner" && !calendar.unverified
        }
        .flatMap { event ->
            val buffers = event.teamTimeBuffers ?: CalendarEventTimeBuffers()
            val inherited = ownDefaults[event.calendarId]
            val actualInterval = buffers.displayInterval(
                event,
                CalendarShareTimeBuffers(inherited?.beforeMinutes ?: 0, inherited?.afterMinutes ?: 0),
            )
            if (actualInterval.startEpochMillis == event.startEpochMillis &&
                actualInterval.endEpochMillis == event.endEpochMillis
            ) {
                return@flatMap emptySequence()
            }
            // For an event from 10:00 to 11:00 with interval 9:45 to 11:00, only a before segment
            // from 9:45 to 10:00 is produced. The empty after side returns null and is dropped.
            listOfNotNull(
                bufferSegment(event, title, "before", actualInterval.startEpochMillis, event.startEpochMillis),
                bufferSegment(event, title, "after", event.endEpochMillis, actualInterval.endEpochMillis),
            ).asSequence()
        }
        .toMap()
}

private fun bufferSegment(
    event: CalendarEvent,
    title: (CalendarEvent) -> String,
    side: String,
    start: Long,
    end: Long,
): Pair<CalendarEvent, CalendarEvent>? {
    // A zero or negative span yields no segment.
    if (start >= end) return null
    // The side suffix on the uid keeps the before and after copies distinct from each other and
    // from the real event. Both are shown as tentative, timed blocks.
    val virtualEvent = event.copy(
        uid = "${event.uid}#morga-time-buffer-$side",
        title = title(event),
        startEpochMillis = start,
        endEpochMillis = end,
        allDay = false,
        participationStatus = InvitationAnswer.TENTATIVE,
        showAs = CalendarShowAs.TENTATIVE,
    )
    return virtualEvent to event
}
