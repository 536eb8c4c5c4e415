/*
 * Bundles a calendar original document with rows, field sets, reminder edits and participation
 * edits keyed by string; participation edits default to an empty map.
 */
package de.teltedex.caldavmail.domain

class DavCalendarOccurrenceAdditions(
    val document: CalendarOriginalDocument,
    val rows: Map<String, DavDeviceCalendarRow>,
    val fields: Map<String, Set<String>>,
    val reminders: Map<String, DavCalendarReminderEdit>,
    val participationEdits: Map<String, DavCalendarParticipationEdit> =
        emptyMap(),
)
