/*
 * Reads events for the picker window through the current loader; a null loader or window throws
 * IllegalStateException.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.CalendarEvent

internal suspend fun loadCalendarDateSelectionEvents(
    pickerWindow: CalendarWindow?,
    loader: State<DatePickerEventLoader?>,
): List<CalendarEvent> = checkNotNull(loader.value)
    .read(checkNotNull(pickerWindow))
