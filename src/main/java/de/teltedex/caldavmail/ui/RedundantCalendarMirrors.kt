/*
 * Publishes into a Compose produced state one mirror entry per calendar that the device gateway
 * reports. Each calendar is matched against targets derived from the direct collection pairs and
 * against the hidden-mirror entry stored under its url.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.ProduceStateScope
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DavMirror
import de.teltedex.caldavmail.domain.DavMirrorKind
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.calendarMirror
import de.teltedex.caldavmail.domain.calendarMirrorTargets
import de.teltedex.caldavmail.domain.hiddenDavMirrors
import kotlin.Pair

internal suspend fun ProduceStateScope<List<DavMirror>>.loadCalendarMirrors(
    direct: List<Pair<String, CalendarCollection>>,
    gateway: DeviceCalendarGateway,
) {
    // Targets and hidden entries are built once, before the loop, so every calendar is compared
    // against the same snapshot.
    val targets = calendarMirrorTargets(direct)
    val hidden = hiddenDavMirrors(DavMirrorKind.CALENDAR)
    value = gateway.calendars().map { calendar ->
        calendarMirror(calendar, targets, hidden[calendar.url])
    }
}
