/*
 * Fetches publication sharing for a source calendar, setting morgaOnly when the account email is
 * exactly "@morga.local" or "@device.local".
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.calendarPublicationSharing

private suspend fun fetchCalendarPublicationSharing(
    source: AccountCalendarOption,
    cloudController: MorgaCloudController,
): TeamCalendarSharing {
    val morgaOnly = source.accountEmail == "@morga.local"
    return cloudController.calendarPublicationSharing(
        sourceCalendarId = source.id,
        morgaOnly = morgaOnly || source.accountEmail == "@device.local",
    )
}
