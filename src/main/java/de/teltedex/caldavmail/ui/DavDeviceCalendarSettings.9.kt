/*
 * Renders a dialog body entirely from state holders the caller owns, so the caller redraws it by
 * writing ready, busy, associated or failed. Clicking a radio button hands that entry and the
 * action state to selectDavDeviceStopAction.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.accountLabel

// Body of the account-removal dialog: confirmation text, a progress bar while loading or busy,
// the choice what to do with bound device calendars, and an error note if removal was blocked.
@Composable
internal fun DavDeviceCalendarAccountRemovalDialogContent(
    account: AccountDraft,
    ready: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    associated: MutableState<List<DavDeviceBinding>>,
    action: MutableState<DavDeviceStopAction>,
    failed: MutableState<Boolean>,
) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text(tr("account.delete_account_confirm", "name" to account.accountLabel()))
        // The bar shows until ready turns true and again while busy; for example, ready=true and
        // busy=false hide it.
        if (!ready.value || busy.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // With no bound calendars, the stop-action choice is skipped entirely.
        if (associated.value.isNotEmpty()) {
            Text(tr("dav_device.remove_account_help"))
            // There is one radio row per enum entry, in declaration order.
            DavDeviceStopAction.entries.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = action.value == item,
                        onClick = { selectDavDeviceStopAction(item, action) },
                        enabled = !busy.value,
                    )
                    // Every entry other than KEEP gets the delete-all label.
                    Text(tr(if (item == DavDeviceStopAction.KEEP) "dav_device.keep" else "dav_device.delete_all"))
                }
            }
        }
        if (failed.value) Text(tr("dav_device.remove_blocked"), color = MaterialTheme.colorScheme.error)
    }
}
