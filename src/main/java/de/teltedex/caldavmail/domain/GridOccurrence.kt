package de.teltedex.caldavmail.domain

fun CalendarEvent.gridOccurrenceWindow(): LongRange = calendarOccurrenceWindow(startEpochMillis)

/**
 * This covers two days on each side of the anchor: 2 * 24 * 60 * 60,000 = 172,800,000 ms each way.
 */
fun calendarOccurrenceWindow(anchor: Long): LongRange = (anchor - 2L * 24 * 60 * 60_000L)..(anchor + 2L * 24 * 60 * 60_000L)

fun CalendarEvent.gridInvitationRecipients(): List<String> =
    attendees.filter {
        // The organizer is excluded regardless of case. Addresses differing only in case collapse
        // to the first spelling.
        it.isNotBlank() && !it.equals(organizer, ignoreCase = true)
    }.distinctBy { it.lowercase() }

fun CalendarEvent.sameGridSchedule(
    other: CalendarEvent
): Boolean = startEpochMillis == other.startEpochMillis &&
    endEpochMillis == other.endEpochMillis &&
    allDay == other.allDay &&
    timeZoneId == other.timeZoneId &&
    organizer.equals(other.organizer, ignoreCase = true) &&
    gridInvitationRecipients().map(String::lowercase).toSet() ==
    other.gridInvitationRecipients().map(String::lowercase).toSet()
