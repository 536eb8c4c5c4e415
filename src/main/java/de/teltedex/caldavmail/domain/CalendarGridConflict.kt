/*
 * Signals a calendar grid conflict as an IllegalStateException without message.
 */
package de.teltedex.caldavmail.domain

class CalendarGridConflict : IllegalStateException()
