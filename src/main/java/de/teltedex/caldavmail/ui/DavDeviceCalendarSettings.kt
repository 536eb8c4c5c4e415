package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calDavAccountLabel
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers

/**
 * The device-calendar part of one CalDAV account's calendar settings: per calendar, its device
 * copy on or off (activation), the direction, reconnect/restore, kept device changes and the
 * removal controls. The calendar settings place it once per CalDAV account; it shows nothing when
 * the device bridge is unsupported (R.bool.morga_dav_device_bridge_enabled, no ANDROID_ID).
 */
@Composable
fun DavDeviceCalendarAccountSettings(account: AccountDraft) {
    // Computed once per placement; recompositions, even with another account, reuse it.
    val containers = remember { defaultDavDeviceContainers() }
    // Shows nothing when device containers are unsupported.
    if (!containers.supported) return

    // Without discovered collections, fall back to a single calendar at the account's calendar URL.
    val calendars = account.calendarCollections.ifEmpty {
        // A blank URL yields no calendars, leaving the column empty.
        if (account.calendarUrl.isBlank()) {
            emptyList()
        } else {
            listOf(CalendarCollection(account.calendarUrl, account.calDavAccountLabel()))
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keyed by account key and calendar URL, so state inside DavDeviceCalendarSettings stays
        // with its calendar when the list reorders or the account changes.
        calendars.forEach { calendar ->
            key(account.accountKey(), calendar.url) {
                Text(calendar.displayName, style = MaterialTheme.typography.titleSmall)
                DavDeviceCalendarSettings(account, calendar)
            }
        }
    }
}
