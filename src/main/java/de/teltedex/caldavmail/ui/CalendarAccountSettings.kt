package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.VaultPreference
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarSelectionId
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarDiscovery
import de.teltedex.caldavmail.domain.defaultConnectionTester
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.morgaCalendarIsVisible
import de.teltedex.caldavmail.domain.supportsMail
import de.teltedex.caldavmail.domain.updateMorgaCalendarVisibility
import de.teltedex.caldavmail.domain.withoutCalDavConnection
import kotlinx.coroutines.launch

/**
 * The calendar tab's CalDAV connections: each saved account's calendars, and adding one through
 * [CalendarAccountAddDialog]. The dialog's record id becomes the account's key, since a
 * calendar-only connection has no mail address to be known by. Each calendar has its eye: shown
 * calendars are the selected ones (preferences.selectedCalendarIds) the month and the background
 * sync read; the calendars found for a new connection start shown. Each calendar can be published
 * to the cloud from its row ([CalendarSourceSharingDialog]). An account's CalDAV connection is
 * removed after [DavDeviceCalendarAccountRemovalDialog] stopped its device calendars (kept on the
 * device or deleted, as chosen); a mail account stays without it. Beside them,
 * [VaultLocalPreference] keeps the shown calendars on this device only, out of the vault's sync.
 */
@Composable
fun CalendarAccountSettings() {
    val store = remember { defaultAccountStore() }
    val scope = rememberCoroutineScope()
    var adding by remember { mutableStateOf(false) }
    var sharing by remember { mutableStateOf<Pair<String, String>?>(null) }
    var removing by remember { mutableStateOf<AccountDraft?>(null) }
    var revision by remember { mutableIntStateOf(0) }
    var accounts by remember { mutableStateOf(emptyList<AccountDraft>()) }
    val preferences = remember { defaultPreferencesStore() }
    var shown by remember { mutableStateOf(emptyList<String>()) }
    LaunchedEffect(revision) {
        accounts = runCatching { store.list() }.getOrDefault(emptyList()).filter { it.calendarUrl.isNotBlank() }
        shown = runCatching { preferences.load().selectedCalendarIds }.getOrDefault(emptyList())
    }
    // Shows or hides calendars by their selection ids, as the team calendars' eyes do.
    val setShown: suspend (List<String>, Boolean) -> Unit = { ids, visible ->
        val current = preferences.load()
        val next = ids.fold(current.selectedCalendarIds) { selected, id -> updateMorgaCalendarVisibility(selected, id, visible) }
        preferences.save(current.copy(selectedCalendarIds = next))
        shown = next
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(tr("account.calendar_section"))
        accounts.forEach { account ->
            Text(account.displayName.ifBlank { account.accountKey() })
            account.calendarCollections.forEach { calendar ->
                val id = calendarSelectionId(account.accountKey(), calendar.url)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("  ${calendar.displayName}")
                    CalendarVisibilityButton(morgaCalendarIsVisible(id, shown), { visible -> scope.launch { setShown(listOf(id), visible) } })
                    TextButton(onClick = { sharing = id to calendar.displayName }) { Text(tr("team_calendar.share")) }
                }
            }
            // Each calendar's device copy (D1-D3); nothing shows where the device bridge is off.
            DavDeviceCalendarAccountSettings(account)
            TextButton(onClick = { removing = account }) { Text(tr("account.remove")) }
        }
        VaultLocalPreference(VaultPreference.VISIBLE_CALENDARS, tr(VaultPreference.VISIBLE_CALENDARS.labelKey))
        OutlinedButton(onClick = { adding = true }) { Text(tr("account.add")) }
    }
    // An own calendar published to the cloud from its row (its events for the members the sharing
    // dialog adds); needs the cloud session the dialog asks for.
    sharing?.let { (id, name) ->
        CalendarSourceSharingDialog(
            remember { defaultMorgaCloudController() }, id, name, false, accounts, remember { defaultCalendarEventReader() },
            remember { defaultCalendarEventStore() }, remember { defaultDeviceCalendarGateway() }, false, null, {}, { sharing = null },
        )
    }
    removing?.let { account ->
        DavDeviceCalendarAccountRemovalDialog(account, true, { removing = null }) {
            removing = null
            scope.launch {
                if (account.supportsMail()) store.update(account.accountKey()) { it.withoutCalDavConnection() } else store.remove(account.accountKey())
                revision++
            }
        }
    }
    if (adding) {
        CalendarAccountAddDialog(
            connectionTester = remember { defaultConnectionTester() },
            calendarDiscovery = remember { defaultCalendarDiscovery() },
            onDismiss = { adding = false },
            onCreate = { draft ->
                scope.launch {
                    val saved = draft.copy(accountId = draft.calendarRecordId, displayName = draft.calendarDisplayName)
                    store.save(saved)
                    setShown(saved.calendarCollections.map { calendarSelectionId(saved.accountKey(), it.url) }, true)
                    adding = false
                    revision++
                }
            },
        )
    }
}
