/*
 * Defines three modes: NONE, ALL and CHANGED, visible only within this module.
 */
package de.teltedex.caldavmail.ui

internal enum class CalendarUpdateNotification {
    NONE,
    ALL,
    CHANGED,
}
