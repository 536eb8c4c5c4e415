/*
 * Failure when no occurrence matched, carrying the candidate events for callers.
 */
package de.teltedex.caldavmail.domain

class CalendarCancellationNotFound(val candidates: List<CalendarEvent>) :
    IllegalStateException("No matching calendar occurrence was found.")
