/*
 * Prepares the activation of a device calendar for one source. After calendarPermission passes, it
 * asks the activation for a choice built from the source, the chosen direction and the calendar's
 * display name, and stores that choice.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivation
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivationChoice
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceSource

internal suspend fun prepareCalendarActivation(
    activation: DavDeviceCalendarActivation,
    item: DavDeviceSource,
    calendar: CalendarCollection,
    containers: DavDeviceContainers,
    failure: MutableState<String?>,
    direction: MutableState<DavDeviceDirection?>,
    choice: MutableState<DavDeviceCalendarActivationChoice?>,
) {
    // Without permission, failure gets a message key and choice keeps its earlier value.
    if (!calendarPermission(containers)) {
        failure.value = "dav_device.permission"
        return
    }
    // A direction must be chosen by now; the result replaces any earlier choice.
    choice.value = activation.prepare(item, checkNotNull(direction.value), calendar.displayName)
}
