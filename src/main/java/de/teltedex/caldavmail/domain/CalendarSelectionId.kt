package de.teltedex.caldavmail.domain

/**
 * A calendar's id in selections and stores: the owning account key (or "@device.local",
 * "@morga.local") and the collection URL, joined by the unit separator U+001F so that the key
 * alone, with an empty URL, is a prefix of all its calendars' ids.
 */
fun String.calendarSelectionId(calendarUrl: String): String = "$this\u001f$calendarUrl"

@JvmName("calendarSelectionIdOf")
fun calendarSelectionId(accountKey: String, calendarUrl: String): String =
    accountKey.calendarSelectionId(calendarUrl)
