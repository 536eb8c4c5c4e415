/*
 * Groups a calendar original document with removals keyed by string and a set of exclusion dates.
 */
package de.teltedex.caldavmail.domain

class DavCalendarOccurrenceRemovals(
    val document: CalendarOriginalDocument,
    val members: Map<String, DavCalendarOccurrenceRemoval>,
    val exclusionDates: Set<String>,
)
