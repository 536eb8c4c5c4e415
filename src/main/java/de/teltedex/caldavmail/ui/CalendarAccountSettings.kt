package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarDiscovery
import de.teltedex.caldavmail.domain.defaultConnectionTester
import kotlinx.coroutines.launch

/**
 * The calendar tab's CalDAV connections: each saved account's calendars, and adding one through
 * [CalendarAccountAddDialog]. The dialog's record id becomes the account's key, since a
 * calendar-only connection has no mail address to be known by.
 */
@Composable
fun CalendarAccountSettings() {
    val store = remember { defaultAccountStore() }
    val scope = rememberCoroutineScope()
    var adding by remember { mutableStateOf(false) }
    var revision by remember { mutableIntStateOf(0) }
    var accounts by remember { mutableStateOf(emptyList<AccountDraft>()) }
    LaunchedEffect(revision) {
        accounts = runCatching { store.list() }.getOrDefault(emptyList()).filter { it.calendarUrl.isNotBlank() }
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(tr("account.calendar_section"))
        accounts.forEach { account ->
            Text(account.displayName.ifBlank { account.accountKey() })
            account.calendarCollections.forEach { Text("  ${it.displayName}") }
        }
        OutlinedButton(onClick = { adding = true }) { Text(tr("account.add")) }
    }
    if (adding) {
        CalendarAccountAddDialog(
            connectionTester = remember { defaultConnectionTester() },
            calendarDiscovery = remember { defaultCalendarDiscovery() },
            onDismiss = { adding = false },
            onCreate = { draft ->
                scope.launch {
                    store.save(draft.copy(accountId = draft.calendarRecordId, displayName = draft.calendarDisplayName))
                    adding = false
                    revision++
                }
            },
        )
    }
}
