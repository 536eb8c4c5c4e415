package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DeviceCalendarGateway

class CalendarVisibilityToggle(
    private val deviceCalendarGateway: DeviceCalendarGateway,
    private val option: AccountCalendarOption,
) {
    /**
     * Passes the opposite of the calendar's current visibility, so a visible calendar is hidden.
     */
    suspend operator fun invoke() {
        deviceCalendarGateway.setVisible(option.calendar, !option.calendar.isVisible)
    }
}
