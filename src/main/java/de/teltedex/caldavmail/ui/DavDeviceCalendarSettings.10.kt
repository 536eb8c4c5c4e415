/*
 * Provides the confirm and cancel buttons of the account removal dialog, plus two helpers for that
 * flow. Both buttons share the same `busy` state. Confirm calls `startAccountRemoval`, which sets
 * `busy`, clears `failed` and launches `confirmAccountRemoval` in the given scope, handing it
 * every state holder. The stop action picked through `selectDavDeviceStopAction` lives in the same
 * `action` state that confirm passes on. `davDeviceCalendarsRemovedWithAccount` decides whether
 * device calendars are removed together with the account.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import de.teltedex.caldavmail.R
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.supportsMail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Confirm button of the account removal dialog; enabled once ready and while no removal runs.
@Composable
private fun DavDeviceCalendarAccountRemovalConfirmButton(
    scope: CoroutineScope,
    associated: MutableState<List<DavDeviceBinding>>,
    action: MutableState<DavDeviceStopAction>,
    containers: DavDeviceContainers,
    manageCalendars: Boolean,
    bindings: EncryptedDavDeviceBindings,
    account: AccountDraft,
    onConfirm: () -> Unit,
    ready: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    // With ready true and busy true the button is disabled, so a second tap cannot launch another
    // removal while one is running.
    val enabled = ready.value && !busy.value
    // The click lambda is cached across recompositions and rebuilt only when one of the listed
    // inputs changes.
    val onClick = remember(scope, associated, action, containers, manageCalendars, bindings, account, onConfirm) {
        {
            startAccountRemoval(
                scope = scope,
                busy = busy,
                failed = failed,
                containers = containers,
                manageCalendars = manageCalendars,
                bindings = bindings,
                account = account,
                onConfirm = onConfirm,
                associated = associated,
                action = action,
            )
        }
    }
    TextButton(onClick = onClick, enabled = enabled) { Text(stringResource(R.string.dialog_delete)) }
}

/**
 * Writes the chosen stop action into the shared state, so the choice only takes effect if it is
 * made before confirm is pressed.
 */
internal fun selectDavDeviceStopAction(
    item: DavDeviceStopAction,
    action: MutableState<DavDeviceStopAction>,
) {
    action.value = item
}

private fun startAccountRemoval(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    containers: DavDeviceContainers,
    manageCalendars: Boolean,
    bindings: EncryptedDavDeviceBindings,
    account: AccountDraft,
    onConfirm: () -> Unit,
    associated: MutableState<List<DavDeviceBinding>>,
    action: MutableState<DavDeviceStopAction>,
) {
    // Busy is set before launching, so both buttons turn disabled on the next recomposition, and
    // failed is cleared so an earlier failure does not linger.
    busy.value = true
    failed.value = false
    scope.launch {
        confirmAccountRemoval(
            containers = containers,
            manageCalendars = manageCalendars,
            bindings = bindings,
            account = account,
            onConfirm = onConfirm,
            associated = associated,
            action = action,
            failed = failed,
            busy = busy,
        )
    }
}

@Composable
private fun DavDeviceCalendarAccountRemovalCancelButton(
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
) {
    // Cancel is disabled while busy, so the dialog cannot be dismissed while a removal is in
    // progress.
    TextButton(onClick = onDismiss, enabled = !busy.value) { Text(stringResource(R.string.dialog_cancel)) }
}

// Device calendars go away with the account when only CalDAV is removed or the account has no mail.
fun davDeviceCalendarsRemovedWithAccount(
    account: AccountDraft,
    removingCalDavOnly: Boolean,
): Boolean = removingCalDavOnly || !supportsMail(account)
