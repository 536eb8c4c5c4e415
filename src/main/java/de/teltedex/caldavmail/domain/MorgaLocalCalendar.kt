package de.teltedex.caldavmail.domain

/**
 * The app's own local calendar as an account's calendar collection: an account whose invitations
 * go to "@morga.local" gets this one collection instead of a CalDAV server.
 */
val MorgaLocalCalendar: CalendarCollection = CalendarCollection(url = "morga://local", displayName = "MOrga")
