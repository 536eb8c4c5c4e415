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
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavCalendarPendingImportRestoreProposal
import de.teltedex.caldavmail.domain.DavCalendarPresenceProposal
import de.teltedex.caldavmail.domain.DavCalendarUnmappedRetentionProposal
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarPresenceAcceptance
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectController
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
            it.generation == binding.generation &&
                it.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR &&
                hasCalendarConnectionPayload(it)
        }

@Composable
fun DavDeviceCalendarReconnectSettings(
    binding: DavDeviceBinding,
    parentBusy: Boolean = false,
    onBusy: (Boolean) -> Unit = {},
) {
    // While a calendar configuration is queued and no review is waiting, the setup is in progress,
    // so the reconnect button is hidden but the dialogs stay reachable.
    val configuring = davDeviceCalendarReconnectTransition(binding) && binding.calendarConnectionReview() == null
    // Renders nothing unless the binding is detached, a review is waiting, or a configuration is
    // in progress.
    if (binding.phase != DavDevicePhase.DETACHED && binding.calendarConnectionReview() == null && !configuring) return
    // Until the initial seed is complete, only the error text is shown and no reconnect can start.
    if (!binding.initialSeedComplete) {
        Text(
            tr("dav_device.reconnect_incomplete_seed"),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }

    val containers = remember { defaultDavDeviceContainers() }
    // Without a device key no controller can be built, so nothing is rendered.
    val device = containers.deviceKey ?: return
    val bindings = remember { defaultDavDeviceBindings() }
    val originals = remember { CalendarOriginalDocuments(platformSecureTextStorage()) }
    // Controllers and all state below are keyed on the binding id, so switching to another binding
    // starts from scratch.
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
    var working by remember(binding.id) { mutableStateOf(false) }
    val busy = working || parentBusy
    // A waiting review opens the dialog right away instead of waiting for the button.
    var opened by remember(binding.id) { mutableStateOf(binding.calendarConnectionReview() != null) }
    var accounts by remember(binding.id) { mutableStateOf<List<AccountDraft>>(emptyList()) }
    var accountKey by remember(binding.id) { mutableStateOf(binding.calendarConnectionSource().accountKey) }
    // A pending direction takes precedence over the applied one, so a new check continues the
    // unfinished setup.
    var direction by remember(binding.id) { mutableStateOf(binding.pendingDirection ?: binding.direction) }
    var plan by remember(binding.id) { mutableStateOf<DavDeviceCalendarReconnectPlan?>(null) }
    var selected by remember(binding.id) { mutableStateOf<DavCalendarPresenceProposal?>(null) }
    var comparison by remember(binding.id) { mutableStateOf<DavDeviceCalendarKeepChoice?>(null) }
    var unmapped by remember(binding.id) { mutableStateOf<DavCalendarUnmappedRetentionProposal?>(null) }
    var restore by remember(binding.id) { mutableStateOf<DavCalendarPendingImportRestoreProposal?>(null) }
    var newRemote by remember(binding.id) { mutableStateOf<List<CalendarCollection>>(emptyList()) }
    var newNative by remember(binding.id) { mutableStateOf<List<CalendarCollection>>(emptyList()) }
    var failure by remember(binding.id) { mutableStateOf<String?>(null) }

    // Runs one action at a time and reports its progress and failure.
    fun run(action: suspend () -> Unit) {
        // Clicks while this screen or the parent is busy are ignored, so at most one action runs
        // from here at a time.
        if (busy) return
        scope.launch {
            working = true
            onBusy(true)
            failure = null
            try {
                action()
            } catch (expected: CancellationException) {
                throw expected
            } catch (failed: Exception) {
                // The failure holds a translation key, which is resolved through tr when shown.
                failure = "dav_device.failure"
            } finally {
                working = false
                onBusy(false)
            }
        }
    }

    val operation = binding.calendarConnectionReview()
    // Loads the accounts that hold the bound calendar collection once the dialog is open.
    LaunchedEffect(binding.id, opened, operation?.id) {
        if (opened) {
            try {
                val store = defaultAccountStore()
                // Accounts match on any collection URL. An account without collections matches
                // only on its single calendar URL.
                accounts = store.list().filter { account ->
                    account.calendarCollections.any {
                        it.url == binding.source.collectionId
                    } || (account.calendarCollections.isEmpty() &&
                        account.calendarUrl == binding.source.collectionId)
                }
            } catch (expected: CancellationException) {
                throw expected
            } catch (failed: Exception) {
                failure = "dav_device.failure"
            }
        }
    }

    if (!configuring) TextButton(
        onClick = { opened = true },
        enabled = !busy,
    ) { Text(tr("dav_device.reconnect")) }

    // Hidden while a comparison is shown, but opened stays true, so the dialog returns once the
    // comparison is cleared.
    if (opened && comparison == null) AlertDialog(
        onDismissRequest = { if (!busy) opened = false },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = { opened = false },
            ) { Text(tr("action.close")) }
        },
        dismissButton = {
            if (plan != null) TextButton(
                enabled = !busy,
                onClick = {
                    run {
                        directionController.discard(binding)
                        // Clearing the plan also hides the discard button and the proposal
                        // buttons.
                        plan = null
                        opened = false
                    }
                },
            ) { Text(tr("dav_device.discard_setup")) }
        },
        title = { Text(tr("dav_device.reconnect")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                accounts.forEach { account ->
                    TextButton(
                        enabled = !busy,
                        onClick = { accountKey = account.key },
                    ) { Text(account.displayName) }
                }
                TextButton(
                    enabled = !busy,
                    onClick = {
                        run {
                            // Uses the chosen account, or the one from the binding if none was
                            // picked.
                            val next = controller.plan(binding, accountKey, direction)
                            plan = next
                            newRemote = next.newRemote
                            newNative = next.newNative
                        }
                    },
                ) { Text(tr("dav_device.reconnect_check")) }
                plan?.let { current ->
                    current.presence.forEach { proposal ->
                        TextButton(
                            enabled = !busy,
                            onClick = {
                                run {
                                    // Each proposal kind fills its own slot next to the shared
                                    // comparison. The slot that is set decides which keep dialog
                                    // appears.
                                    comparison = acceptance.compare(binding, proposal)
                                    selected = proposal
                                }
                            },
                        ) { Text(proposal.title) }
                    }
                    current.unmapped?.let { proposal ->
                        TextButton(
                            enabled = !busy,
                            onClick = {
                                run {
                                    comparison = acceptance.compare(binding, proposal)
                                    unmapped = proposal
                                }
                            },
                        ) { Text(tr("dav_device.reconnect_new")) }
                    }
                    current.restore?.let { proposal ->
                        TextButton(
                            enabled = !busy,
                            onClick = {
                                run {
                                    comparison = acceptance.compare(binding, proposal)
                                    restore = proposal
                                }
                            },
                        ) { Text(tr("dav_device.reconnect_saved_open")) }
                    }
                }
                failure?.let {
                    Text(
                        tr(it),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )

    // Copied into locals so the delegated state can be smart-cast for the null checks.
    val proposal = selected
    val choice = comparison
    if (proposal != null && choice != null) DavDeviceCalendarKeepDialog(
        choice,
        busy,
        failure,
        {
            run {
                choice.keep()
                // Cleared only after keep succeeds. On failure the dialog stays open and shows the
                // error.
                selected = null
                comparison = null
            }
        },
        {
            // Dismissal is ignored while an action runs, so state is not cleared under it.
            if (!busy) {
                selected = null
                comparison = null
                failure = null
            }
        },
        {
            Text(proposal.title, style = MaterialTheme.typography.bodyMedium)
            TextButton(
                enabled = !busy,
                onClick = {
                    run {
                        acceptance.confirm(proposal)
                        selected = null
                        comparison = null
                    }
                },
            ) { Text(tr("dav_device.use_and_continue")) }
        },
        "dav_device.reconnect_review_help",
        compareLabel = "dav_device.reconnect_compare_event",
    )

    val separate = unmapped
    if (separate != null && choice != null) DavDeviceCalendarKeepDialog(
        choice,
        busy,
        failure,
        {
            run {
                // Keeping or retaining changes which calendars exist, so both lists are read again
                // from the source afterwards.
                choice.keep()
                unmapped = null
                comparison = null
                newRemote = source.remoteCalendars(binding)
                newNative = source.nativeCalendars(binding)
            }
        },
        {
            if (!busy) {
                unmapped = null
                comparison = null
                failure = null
            }
        },
        {
            Text(separate.title, style = MaterialTheme.typography.bodyMedium)
            TextButton(
                enabled = !busy,
                onClick = {
                    run {
                        separate.retain(bindings, device, source, originals)
                        unmapped = null
                        comparison = null
                        newRemote = source.remoteCalendars(binding)
                        newNative = source.nativeCalendars(binding)
                    }
                },
            ) { Text(tr("dav_device.reconnect_keep_separate")) }
        },
        "dav_device.reconnect_new_help",
        "dav_device.reconnect_keep_separate",
        "dav_device.reconnect_new",
    )

    val saved = restore
    if (saved != null && choice != null) DavDeviceCalendarKeepDialog(
        choice,
        busy,
        failure,
        {
            run {
                // Restoring offers no alternative action, so the content slot below is null.
                saved.restore(bindings, device, originals)
                restore = null
                comparison = null
                failure = null
            }
        },
        {
            if (!busy) {
                restore = null
                comparison = null
                failure = null
            }
        },
        null,
        "dav_device.reconnect_saved_help",
        "dav_device.reconnect_saved_restore",
        "dav_device.reconnect_saved_open",
        "dav_device.reconnect_saved_version",
    )
}
