/*
 * Composable pieces for the settings of a device calendar binding: a slot that shows the keep and
 * direction settings of a bound calendar, a delete confirmation message, and confirm and cancel
 * buttons. The caller passes in the shared busy, failure and actionProblems states and a coroutine
 * scope. Every action goes through act with these, so all pieces report into the same state.
 * Buttons disable themselves while busy is true.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarManagement
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.calDavAccountLabel
import kotlinx.coroutines.CoroutineScope

/**
 * Renders nothing when binding is null; otherwise passes each settings view an action runner, a
 * suspend permission call and a setter for actionProblems.
 */
@Composable
internal fun KeepSettingsSlot(
    binding: DavDeviceBinding?,
    encryptedBindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    actionProblems: MutableState<List<String>>,
    coroutineScope: CoroutineScope,
    containers: DavDeviceContainers,
) {
    // Each lambda is remembered with its captured values as keys, so recomposition reuses the same
    // callback until one of those values changes.
    binding?.let { current ->
        DavDeviceCalendarKeepSettings(
            current,
            encryptedBindings,
            device,
            originals,
            busy.value,
            remember(busy, failure, actionProblems, coroutineScope) {
                { action: suspend () -> Unit ->
                    act(coroutineScope, busy, failure, actionProblems, action)
                }
            },
            remember(containers) { suspend { permission(containers) } },
            remember(actionProblems) { { list: List<String> -> actionProblems.value = list } },
        )
    }
    // Gets the same wiring as the keep settings, built as separate remembered instances.
    binding?.let { current ->
        DavDeviceCalendarDirectionSettings(
            current,
            encryptedBindings,
            device,
            originals,
            busy.value,
            remember(busy, failure, actionProblems, coroutineScope) {
                { action: suspend () -> Unit ->
                    act(coroutineScope, busy, failure, actionProblems, action)
                }
            },
            remember(containers) { suspend { permission(containers) } },
            remember(actionProblems) { { list: List<String> -> actionProblems.value = list } },
        )
    }
}

@Composable
private fun DeleteConfirmText(
    collection: CalendarCollection,
    account: AccountDraft,
) {
    // tr fills the name and account placeholders from the collection's display name and the
    // account's CalDAV label.
    Text(
        tr(
            "dav_device.delete_confirm",
            "name" to collection.displayName,
            "account" to account.calDavAccountLabel(),
        ),
    )
}

/**
 * Confirms a pending delete by running stopCalendarBinding through act; it is disabled while busy
 * is true.
 */
@Composable
private fun DeleteButton(
    deleting: MutableState<Boolean>,
    binding: DavDeviceBinding?,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    actionProblems: MutableState<List<String>>,
    coroutineScope: CoroutineScope,
    containers: DavDeviceContainers,
    vault: DavDeviceCalendarManagement,
) {
    TextButton(
        onClick = remember(
            deleting,
            binding,
            busy,
            failure,
            actionProblems,
            coroutineScope,
            containers,
            vault,
        ) {
            {
                // Cleared before the null check, so the confirmation closes even when there is no
                // binding to stop.
                deleting.value = false
                binding?.let { current ->
                    act(coroutineScope, 
                        busy,
                        failure,
                        actionProblems,
                        suspend { stopCalendarBinding(vault, current, containers, failure) },
                    )
                }
            }
        },
        enabled = !busy.value,
        content = { Text(tr("common.delete")) },
    )
}

@Composable
private fun CancelButton(
    deleting: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // Only clears deleting; disabled while busy, so the prompt stays open during a running action.
    TextButton(
        onClick = remember(deleting) { { deleting.value = false } },
        enabled = !busy.value,
        content = { Text(tr("common.cancel")) },
    )
}
