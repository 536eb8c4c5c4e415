package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DeviceCalendarGateway

class CalendarVisibilityToggle(
    private val deviceCalendarGateway: DeviceCalendarGateway,
    private val option: AccountCalendarOption,
) {
    /**
     * Passes true on every call, so repeating it never hides the calendar.
     */
    suspend operator fun invoke() {
        deviceCalendarGateway.setVisible(option.calendar, true)
    }
}
