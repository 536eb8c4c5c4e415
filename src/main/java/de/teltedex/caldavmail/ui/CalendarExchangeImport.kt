package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.loadStoredAccounts

/**
 * An .ics file opened or shared from another app, on the calendar exchange screen: it goes into
 * one of the app's own calendars or a writable CalDAV calendar of a saved account; closing the
 * screen finishes the exchange. Without a file it is Settings › Calendar's import from a file the
 * user picks, and with [exportOnly] its export of a chosen calendar to an .ics file.
 */
@Composable
internal fun CalendarExchangeImport(file: ExternalExchangeFile?, onExchangeFinished: () -> Unit = {}, exportOnly: Boolean = false) {
    val accounts by produceState(emptyList<AccountDraft>()) { value = runCatching { loadStoredAccounts() }.getOrDefault(emptyList()) }
    // Local imports follow the setting that sends the device's own calendars to the cloud.
    val syncLocalCalendars by produceState(false) { value = runCatching { defaultPreferencesStore().load().syncLocalCalendarsToCloud }.getOrDefault(false) }
    CalendarExchangeSettings(
        syncLocalCalendars = syncLocalCalendars,
        accounts = accounts,
        calendars = accounts.flatMap { account -> account.calendarCollections.map { AccountCalendarOption(accountKey(account), it) } },
        externalFile = file,
        onExternalClose = onExchangeFinished,
        exportOnly = exportOnly,
        allowCalDavImport = true,
        onLocalImported = {},
    )
}
