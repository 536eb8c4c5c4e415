/*
 * Bundles a date picker's inputs: cache version, selected ids, a preloaded window, and suspend
 * functions that read events and refresh a window.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

internal class DatePickerEventLoader(
    val cacheVersion: List<Any>,
    val selectedIds: Set<String>,
    val preloaded: CalendarWindow,
    val read: suspend (CalendarWindow) -> List<CalendarEvent>,
    val refresh: suspend (CalendarWindow) -> Throwable?,
)
