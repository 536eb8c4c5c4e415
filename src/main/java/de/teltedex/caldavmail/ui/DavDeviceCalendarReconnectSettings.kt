/*
 * Renders the controls for reconnecting a device calendar binding, and shows them only while the
 * binding is detached, has a pending connection review or has a calendar configuration queued.
 * Controllers and many pieces of mutable state are remembered per binding id and passed as-is into
 * ReconnectSettingsContent and the reconnect helpers, which write into them. The main dialog steps
 * aside whenever a keep choice is stored in comparisonState. One of three keep dialogs then
 * appears, picked by whichever of the presence, unmapped or restore proposals is also set. Every
 * button that changes data goes through run, so the shared busy and failure state covers it.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalDavResource
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavCalendarPendingImportRestoreProposal
import de.teltedex.caldavmail.domain.DavCalendarPresenceProposal
import de.teltedex.caldavmail.domain.DavCalendarUnmappedRetentionProposal
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarPresenceAcceptance
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectController
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectPlan
import de.teltedex.caldavmail.domain.DavDeviceCalendarRow
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceOperationKind
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.calendarConnectionReview
import de.teltedex.caldavmail.domain.calendarConnectionSource
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers
import de.teltedex.caldavmail.domain.hasCalendarConnectionPayload
import de.teltedex.caldavmail.domain.platformSecureTextStorage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// True while the binding is switching and a calendar configuration of its current generation is queued.
 internal fun davDeviceCalendarReconnectTransition(binding: DavDeviceBinding): Boolean =
    binding.phase == DavDevicePhase.SWITCHING &&
        binding.operations.any {
            // Only operations of the binding's current generation count, so a queued configure
            // left from generation 2 does not keep a binding that is now at generation 3 in
            // transition.
            it.generation == binding.generation &&
                it.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR &&
                hasCalendarConnectionPayload(it)
        }

/**
 * Returns early, rendering nothing, unless the binding qualifies. It shows only an error text when
 * the initial seed is incomplete, and otherwise a reconnect button plus whichever dialog the
 * stored state selects.
 */
@Composable
fun DavDeviceCalendarReconnectSettings(
    binding: DavDeviceBinding,
    parentBusy: Boolean = false,
    onBusy: (Boolean) -> Unit = {},
) {
    // Configuring means a configure operation is queued but no review has appeared yet; the
    // reconnect button is hidden then, but the dialogs can still render.
    val configuring = davDeviceCalendarReconnectTransition(binding) && binding.calendarConnectionReview() == null
    // For example, a binding that is not detached, has no review and is not configuring renders
    // nothing at all.
    if (binding.phase != DavDevicePhase.DETACHED && binding.calendarConnectionReview() == null && !configuring) return
    // Without a finished initial seed no reconnect is offered, only the error text.
    if (!binding.initialSeedComplete) {
        Text(
            tr("dav_device.reconnect_incomplete_seed"),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }

    val containers = remember { defaultDavDeviceContainers() }
    // With no device key, nothing below can be built, so the composable renders nothing.
    val device = containers.deviceKey ?: return
    val bindings = remember { defaultDavDeviceBindings() }
    val originals = remember { CalendarOriginalDocuments(platformSecureTextStorage()) }
    // Keying on binding.id reuses the same reader and controllers across recompositions, but
    // builds fresh ones when another binding is shown.
    val source = remember(binding.id) {
        DavDeviceCalendarSourceReader(bindings, device)
    }
    val controller = remember(binding.id) {
        DavDeviceCalendarReconnectController(bindings, device)
    }
    val directionController = remember(binding.id) {
        DavDeviceCalendarDirectionController(bindings, device, source, originals)
    }
    val acceptance = remember(binding.id) {
        DavDeviceCalendarPresenceAcceptance(bindings, device, source, originals)
    }
    val scope = rememberCoroutineScope()
    // Each state is reset when binding.id changes, so values from one binding never carry over to
    // another.
    val workingState = remember(binding.id) { mutableStateOf(false) }
    val working by workingState
    // Controls are disabled while either this component or its parent reports work in progress.
    val busy = working || parentBusy
    // A pending review opens the dialog without a tap.
    val openedState = remember(binding.id) { mutableStateOf(binding.calendarConnectionReview() != null) }
    var opened by openedState
    val accountsState = remember(binding.id) { mutableStateOf<List<AccountDraft>>(emptyList()) }
    val accountKeyState = remember(binding.id) { mutableStateOf<String?>(binding.calendarConnectionSource().accountKey) }
    // A direction still awaiting application takes precedence over the active one as the
    // preselected value.
    val directionState = remember(binding.id) { mutableStateOf(binding.pendingDirection ?: binding.direction) }
    val planState = remember(binding.id) { mutableStateOf<DavDeviceCalendarReconnectPlan?>(null) }
    val selectedState = remember(binding.id) { mutableStateOf<DavCalendarPresenceProposal?>(null) }
    val comparisonState = remember(binding.id) { mutableStateOf<DavDeviceCalendarKeepChoice?>(null) }
    val unmappedState = remember(binding.id) { mutableStateOf<DavCalendarUnmappedRetentionProposal?>(null) }
    val restoreState = remember(binding.id) { mutableStateOf<DavCalendarPendingImportRestoreProposal?>(null) }
    val newRemoteState = remember(binding.id) { mutableStateOf<List<CalDavResource>>(emptyList()) }
    val newNativeState = remember(binding.id) { mutableStateOf<List<DavDeviceCalendarRow>>(emptyList()) }
    val failureState = remember(binding.id) { mutableStateOf<String?>(null) }
    val failure by failureState

    // Runs one action at a time and reports its progress and failure.
    fun run(action: suspend () -> Unit) = runReconnect(busy, onBusy, scope, workingState, failureState, containers, action)

    // The review operation's id is a key below, so a new review reloads the account list.
    val operation = binding.calendarConnectionReview()
    // Loads the accounts that hold the bound calendar collection once the dialog is open.
    LaunchedEffect(binding.id, opened, operation?.id) {
        if (opened) {
            try {
                val store = defaultAccountStore()
                // An account matches if any of its calendar collections has the bound collection's
                // URL, or if it lists no collections and its single calendarUrl equals that id.
                accountsState.value = store.list().filter { account ->
                    account.calendarCollections.any {
                        it.url == binding.source.collectionId
                    } || (account.calendarCollections.isEmpty() &&
                        account.calendarUrl == binding.source.collectionId)
                }
            } catch (expected: CancellationException) {
                // Cancellation is rethrown so the effect can stop when its keys change or it
                // leaves composition, rather than showing as a failure.
                throw expected
            } catch (failed: Exception) {
                // Failures store a translation key, which the dialog resolves through tr.
                failureState.value = "dav_device.failure"
            }
        }
    }

    // Hidden while configuring, since a setup is already under way.
    if (!configuring) TextButton(
        onClick = { opened = true },
        enabled = !busy,
    ) { Text(tr("dav_device.reconnect")) }

    // The main dialog is hidden while a keep choice is stored, so a keep dialog shows in its
    // place.
    if (opened && comparisonState.value == null) AlertDialog(
        onDismissRequest = { if (!busy) opened = false },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = { opened = false },
            ) { Text(tr("action.close")) }
        },
        dismissButton = {
            if (planState.value != null) TextButton(
                enabled = !busy,
                onClick = {
                    run {
                        // Aborts setup that has not yet started for this binding's current
                        // generation. The plan is cleared and the dialog closes only after the
                        // abort returns, so a failure leaves both as they were.
                        directionController.abortUnstarted(binding.id, binding.generation)
                        planState.value = null
                        opened = false
                    }
                },
            ) { Text(tr("dav_device.discard_setup")) }
        },
        title = { Text(tr("dav_device.reconnect")) },
        text = {
            ReconnectSettingsContent(
                binding, busy, onBusy, planState, workingState, failureState, scope, containers, bindings, device,
                originals, accountKeyState, directionState, source, newRemoteState, newNativeState, acceptance,
                comparisonState, selectedState, unmappedState, restoreState, directionController, accountsState,
                controller, openedState,
            )
            failure?.let {
                Text(
                    tr(it),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )

    // A keep dialog needs both a proposal and the comparison choice. Which proposal is set decides
    // which dialog shows.
    val proposal = selectedState.value
    val choice = comparisonState.value
    if (proposal != null && choice != null) DavDeviceCalendarKeepDialog(
        choice,
        busy,
        failure,
        {
            run {
                // Confirming the stored choice comes first; the states are cleared only once it
                // succeeds, so a failure keeps the dialog open.
                choice.confirm()
                selectedState.value = null
                comparisonState.value = null
            }
        },
        {
            // Cancelling also clears the failure so the message does not reappear in the main
            // dialog. It is ignored while busy.
            if (!busy) {
                selectedState.value = null
                comparisonState.value = null
                failureState.value = null
            }
        },
        {
            Text(proposal.snapshot.resourceId, style = MaterialTheme.typography.bodyMedium)
            TextButton(
                enabled = !busy,
                onClick = {
                    run {
                        // Restores the remote version for the selected proposal instead of
                        // confirming the compared choice.
                        acceptance.restoreRemote(proposal)
                        selectedState.value = null
                        comparisonState.value = null
                    }
                },
            ) { Text(tr("dav_device.use_and_continue")) }
        },
        "dav_device.reconnect_review_help",
        remoteLabelKey = "dav_device.reconnect_compare_event",
    )

    val separate = unmappedState.value
    // Shown for an unmapped retention proposal; confirming hands the choice to reconnectUnmapped.
    if (separate != null && choice != null) DavDeviceCalendarKeepDialog(
        choice,
        busy,
        failure,
        {
            run {
                reconnectUnmapped(choice, unmappedState, comparisonState, bindings, binding, source, newRemoteState, newNativeState)
            }
        },
        {
            if (!busy) {
                unmappedState.value = null
                comparisonState.value = null
                failureState.value = null
            }
        },
        {
            Text(separate.payload.resourceId, style = MaterialTheme.typography.bodyMedium)
            TextButton(
                enabled = !busy,
                onClick = {
                    run {
                        // Imports the unmapped payload as a new item instead of keeping it
                        // separate, through reconnectImportAndLoad.
                        reconnectImportAndLoad(
                            separate, bindings, device, source, originals, failureState, unmappedState, comparisonState,
                            binding, newRemoteState, newNativeState,
                        )
                    }
                },
            ) { Text(tr("dav_device.reconnect_new")) }
        },
        "dav_device.reconnect_new_help",
        "dav_device.reconnect_keep_separate",
        "dav_device.reconnect_new",
    )

    // Shown for a saved pending import that can be restored.
    val saved = restoreState.value
    if (saved != null && choice != null) DavDeviceCalendarKeepDialog(
        choice,
        busy,
        failure,
        {
            run {
                // Restoring offers no alternative action, so the content slot below is empty.
                reconnectRestore(bindings, device, originals, saved, failureState, restoreState, comparisonState)
            }
        },
        {
            // As with the other keep dialogs, cancelling clears only this dialog's proposal, the
            // choice and the failure, and only when idle.
            if (!busy) {
                restoreState.value = null
                comparisonState.value = null
                failureState.value = null
            }
        },
        {},
        "dav_device.reconnect_saved_help",
        "dav_device.reconnect_saved_restore",
        "dav_device.reconnect_saved_open",
        "dav_device.reconnect_saved_version",
    )
}
