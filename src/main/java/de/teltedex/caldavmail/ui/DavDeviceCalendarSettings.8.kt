package de.teltedex.caldavmail.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarConnectionSource
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import morga.shared.generated.resources.Res
import androidx.compose.ui.res.stringResource

/*
 * Asks for confirmation before an account is removed. When the account's
 * calendars are mirrored to the device, the bindings tied to the account are
 * loaded first so their stop action can be chosen and resumed.
 */
@Composable
internal fun DavDeviceCalendarAccountRemovalDialog(
    account: AccountDraft,
    removingCalDavOnly: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val containers = remember { defaultDavDeviceContainers() }
    // Device calendars only need handling when the platform supports them and they go away with the account.
    val manageCalendars = containers.supported && davDeviceCalendarsRemovedWithAccount(account, removingCalDavOnly)
    val bindings = remember { defaultDavDeviceBindings() }
    val scope = rememberCoroutineScope()
    val key = account.accountKey()
    // Starts true when no device calendars are managed, so confirming needs no load first.
    val ready = remember(key, manageCalendars) { mutableStateOf(!manageCalendars) }
    val associated = remember(key) { mutableStateOf<List<DavDeviceBinding>>(emptyList()) }
    // KEEP applies until a resumed stop supplies its own action.
    val action = remember(key) { mutableStateOf(DavDeviceStopAction.KEEP) }
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    LaunchedEffect(key, manageCalendars) {
        if (!manageCalendars) {
            return@LaunchedEffect
        }
        try {
            // A missing device key is treated like any other load failure.
            val device = containers.deviceKey ?: error("Required value was null.")
            // Keeps only calendar bindings whose connection belongs to this account.
            associated.value = bindings.list(device).filter {
                it.source.kind == DavDeviceKind.CALENDAR &&
                    it.calendarConnectionSource().accountKey == account.accountKey()
            }
            // A stop that was already started keeps the action chosen back then.
            associated.value.firstOrNull { it.phase == DavDevicePhase.STOPPING }?.stopAction?.let { action.value = it }
            // Only set after a successful load, so on failure the confirm button stays disabled.
            ready.value = true
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so leaving the dialog stops the load without being reported
            // as a failure.
            throw cause
        } catch (_: Exception) {
            failed.value = true
        }
    }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = ready.value && !busy.value,
                onClick = {
                    scope.launch {
                        busy.value = true
                        // Nothing to stop confirms at once; otherwise every binding of the
                        // account is stopped with the chosen action first.
                        confirmAccountRemoval(containers, manageCalendars, bindings, account, onConfirm, associated, action, failed, busy)
                    }
                },
            ) {
                Text(stringResource(Res.string.remove))
            }
        },
        dismissButton = {
            TextButton(
                enabled = !busy.value,
                onClick = onDismiss,
            ) {
                Text(stringResource(Res.string.cancel))
            }
        },
        title = {
            Text(stringResource(Res.string.remove_account))
        },
        text = {
            DavDeviceCalendarAccountRemovalDialogContent(
                account = account,
                ready = ready,
                busy = busy,
                associated = associated,
                action = action,
                failed = failed,
            )
        },
    )
}
