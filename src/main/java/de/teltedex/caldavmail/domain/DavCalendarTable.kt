/*
 * Names the calendar tables: calendars, events, attendees, reminders and properties.
 */
package de.teltedex.caldavmail.domain

enum class DavCalendarTable { CALENDARS, EVENTS, ATTENDEES, REMINDERS, PROPERTIES }
