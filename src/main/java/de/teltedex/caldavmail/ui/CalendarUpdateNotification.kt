package de.teltedex.caldavmail.ui

/**
 * Three notification modes; any when over this enum must cover each.
 */
private enum class CalendarUpdateNotification {
    NONE,
    ALL,
    CHANGED,
}
