package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.calendarPublicationSharing

/** Fetches the publication sharing state for a device calendar row. */
suspend fun deviceCalendarRowSharing(controller: MorgaCloudController, id: String): TeamCalendarSharing =
    controller.calendarPublicationSharing(id, true)
