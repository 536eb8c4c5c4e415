package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceKind

/** Device calendar work runs only with calendar access; without it the system is asked once. */
internal suspend fun calendarPermission(containers: DavDeviceContainers): Boolean =
    containers.hasPermission(DavDeviceKind.CALENDAR) || containers.requestPermission(DavDeviceKind.CALENDAR)
