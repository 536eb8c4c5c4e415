/*
 * Enumerates the five views that the mobile calendar can be in.
 */
package de.teltedex.caldavmail.ui

internal enum class MobileCalendarView { CALENDAR, DETAILS, NEW_EVENT, EDIT_EVENT, GRID_EDIT }
