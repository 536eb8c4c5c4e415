package de.teltedex.caldavmail.domain

/** The store's name for one of its snapshot records. */
typealias CalendarEventStoreRecord = StoredCalendarEvent
