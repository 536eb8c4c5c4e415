/*
 * Shows the sync settings that tie one calendar of an account to a calendar on this device. A
 * source key is built from the device key, the account key and the calendar URL. The matching
 * binding is reloaded whenever that source changes or the bindings store emits a change. Runtime
 * status, the binding's error key and local failures are merged into the problem labels. Every
 * button goes through act, which runs the work in a coroutine and tracks busy and failure state.
 * Turning sync on prepares a candidate that is shown in an activation dialog, and turning it off
 * asks for confirmation before the binding is stopped.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivation
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivationChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarManagement
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDeviceSource
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarConnectionSource
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarRuntime
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers
import de.teltedex.caldavmail.domain.platformSecureTextStorage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import morga.shared.generated.resources.*
import androidx.compose.ui.res.stringResource

@Composable
fun DavDeviceCalendarSettings(account: AccountDraft, calendar: CalendarCollection) {
    val containers = remember { defaultDavDeviceContainers() }
    // Nothing is drawn when containers are unsupported or there is no device key, so none of the
    // state below is created.
    if (!containers.supported) return
    val deviceId = containers.deviceKey ?: return
    // The source key changes when the account or calendar URL changes, and every state keyed on
    // source then starts over.
    val source = remember(deviceId, accountKey(account), calendar.url) {
        DavDeviceSource(deviceId, DavDeviceKind.CALENDAR, accountKey(account), calendar.url)
    }
    val bindings = remember { defaultDavDeviceBindings() }
    val documents = remember { CalendarOriginalDocuments(platformSecureTextStorage()) }
    val activation = remember(source) {
        DavDeviceCalendarActivation(bindings, deviceId, documents, displayName = calendar.displayName)
    }
    val management = remember(deviceId) { DavDeviceCalendarManagement(bindings, deviceId, containers) }
    val runtime = remember { defaultDavDeviceCalendarRuntime() }
    val changes by bindings.changes.collectAsState()
    val statuses by runtime.statuses.collectAsState()
    // The initial state has loaded false, so the controls stay not ready until the list returns.
    // If no binding matches, or more than one does, singleOrNull gives null and the calendar is
    // treated as unbound.
    val loadedState by produceState(DeviceCalendarBindingState(), source, changes) {
        try {
            val loaded = bindings.list(deviceId).singleOrNull { binding ->
                calendarConnectionSource(binding) == source
            }
            value = DeviceCalendarBindingState(source, loaded, loaded = true)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            value = DeviceCalendarBindingState(source, failed = true)
        }
    }
    // Requiring the loaded source to equal the current one keeps a result loaded for the previous
    // calendar from showing after a switch.
    val ready = loadedState.source == source && loadedState.loaded
    val binding = if (ready) loadedState.binding else null
    val scope = rememberCoroutineScope()
    // The default is BOTH only when the calendar is writable and the provider allows writes.
    // Otherwise it is DAV_TO_DEVICE.
    var direction by remember(source) { mutableStateOf(if (calendar.isWritable && calendar.providerAllowsWrite) DavDeviceDirection.BOTH else DavDeviceDirection.DAV_TO_DEVICE) }
    // Held as states too, so the activation's asker (prepareCalendarActivation) and the keep and
    // direction settings (KeepSettingsSlot) set them.
    val busyState = remember(source) { mutableStateOf(false) }
    var busy by busyState
    val failureState = remember(source) { mutableStateOf<String?>(null) }
    var failure by failureState
    val syncProblemsState = remember(source) { mutableStateOf(emptyList<String>()) }
    var syncProblems by syncProblemsState
    val candidateState = remember(source) { mutableStateOf<DavDeviceCalendarActivationChoice?>(null) }
    var activationCandidate by candidateState
    var deleteConfirmOpen by remember(source) { mutableStateOf(false) }
    // A status is used only when its generation and phase match the binding's, so reports about an
    // earlier run of the binding are ignored.
    val observedStatus = binding?.let { active ->
        statuses[active.id]?.takeIf { it.generation == active.generation && it.phase == active.phase }
    }
    // Status reason keys and a non-blank error key are mapped to labels and deduplicated first.
    // For example, a status reason "x" together with errorKey "x" gives one label. Sync problems,
    // the action failure and the load failure key are appended after deduplication.
    val problemLabels = ((observedStatus?.problems?.map { it.reasonKey }.orEmpty() + listOfNotNull(binding?.errorKey?.takeIf(String::isNotBlank)))
        .map(::davDeviceCalendarProblemLabel)
        .distinct()) + syncProblems + listOfNotNull(
        failure,
        "dav_device.failure".takeIf { loadedState.failed },
    )

    // Runs an action in the background while tracking busy state and failures.
    fun act(action: suspend () -> Unit) {
        scope.launch {
            // Old failures and sync problems are cleared when a new action starts. The finally
            // block resets busy even when the action throws or is cancelled.
            busy = true
            failure = null
            syncProblems = emptyList()
            try {
                action()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failure = "dav_device.failure"
            } finally {
                busy = false
            }
        }
    }
    DavDeviceCalendarControls(
        binding,
        direction,
        ready,
        busy,
        problemLabels,
        { direction = it },
        { enabled ->
            // Switching sync off asks for confirmation before removing the device calendar.
            if (!enabled) {
                deleteConfirmOpen = true
            } else {
                act {
                    // Enabling only prepares an activation; nothing is bound until the dialog is
                    // confirmed. The calendar permission is asked first, and a denial says so.
                    prepareCalendarActivation(activation, source, calendar, containers, failureState, mutableStateOf(direction), candidateState)
                }
            }
        },
        {
            if (binding != null) {
                // Runs a forced sync of just this binding, using preferences freshly loaded from
                // the store.
                act { runtime.run(defaultPreferencesStore().load(), force = true, bindingId = binding.id) }
            }
        },
        {
            if (binding != null) {
                act {
                    // The binding's generation is passed along with its id, so the resume refers
                    // to the binding as it was loaded.
                    activation.resume(binding.id, binding.generation)
                }
            }
        },
    ) {
        // The shared states are passed in, so busy, failures and sync problems set by the keep
        // settings appear in this screen's controls.
        KeepSettingsSlot(binding, bindings, deviceId, documents, busyState, failureState, syncProblemsState, scope, containers)
    }
    DavDeviceCalendarDetachedSettings(account, calendar, busy) { busy = it }

    activationCandidate?.let { choice ->
        key(choice.binding.id) {
            DavDeviceCalendarActivationDialog(
                choice,
                busy,
                {
                    act {
                        // The candidate is cleared only after the call returns. If the call
                        // throws, act records the failure and the dialog stays open.
                        activation.cancelUnstarted(choice.binding.id, choice.binding.generation)
                        activationCandidate = null
                    }
                },
                { owner, unknown ->
                    act {
                        activation.activate(choice, owner, unknown)
                        activationCandidate = null
                    }
                },
            )
        }
    }

    // The dialog cannot be dismissed while busy. Confirming closes it first and stops the binding
    // only when one is loaded.
    if (deleteConfirmOpen) {
        AlertDialog(
            onDismissRequest = { if (!busy) deleteConfirmOpen = false },
            title = { Text(stringResource(Res.string.dav_device_delete_title)) },
            text = { Text(stringResource(Res.string.dav_device_delete_message, calendar.displayName, accountKey(account))) },
            confirmButton = {
                Button(
                    enabled = !busy,
                    onClick = {
                        deleteConfirmOpen = false
                        if (binding != null) act { stopCalendarBinding(management, binding, containers, failureState) }
                    },
                ) { Text(stringResource(Res.string.dav_device_delete_confirm)) }
            },
            dismissButton = {
                TextButton(
                    enabled = !busy,
                    onClick = { deleteConfirmOpen = false },
                ) { Text(stringResource(Res.string.cancel)) }
            },
        )
    }
}
