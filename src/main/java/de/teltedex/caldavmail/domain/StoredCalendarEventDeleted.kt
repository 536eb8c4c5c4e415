/*
 * Holds a property reference to the deleted property of StoredCalendarEvent.
 */
package de.teltedex.caldavmail.domain

private val storedCalendarEventDeleted = StoredCalendarEvent::deleted
