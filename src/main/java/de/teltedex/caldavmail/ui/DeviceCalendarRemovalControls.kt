/*
 * Shows a remove button for calendars that have a device address and are not of the excluded
 * source type. Tapping it checks or requests calendar permission and asks the gateway to review
 * the removal; the resulting target opens a confirmation dialog. Confirming removes the calendar,
 * closes the dialog and calls the latest removal callback. Both steps go through one runner that
 * blocks re-entry while busy, shows a progress bar and turns exceptions into translation keys,
 * which appear under the button and in the dialog.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier

import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DeviceCalendarRemovalException
import de.teltedex.caldavmail.domain.DeviceCalendarRemovalFailure
import de.teltedex.caldavmail.domain.DeviceCalendarRemovalTarget
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.deviceCalendarAddress
import de.teltedex.caldavmail.domain.isMorgaDavCalendarType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun DeviceCalendarRemovalControls(
    calendar: CalendarCollection,
    onRemoved: () -> Unit,
) {
    // Returns before any state is remembered, so these calendars render nothing at all.
    if (
        deviceCalendarAddress(calendar.url) == null ||
        isMorgaDavCalendarType(calendar.sourceType.orEmpty())
    ) return

    val gateway = remember { defaultDeviceCalendarGateway() }
    val scope = rememberCoroutineScope()
    // Keyed on the calendar URL, so showing a different calendar starts with no pending target, no
    // busy flag and no failure.
    val pendingTarget = remember(calendar.url) {
        mutableStateOf<DeviceCalendarRemovalTarget?>(null)
    }
    val busy = remember(calendar.url) { mutableStateOf(false) }
    val failure = remember(calendar.url) { mutableStateOf<String?>(null) }
    // The removal coroutine reads this when it finishes, so it calls the callback from the latest
    // composition rather than one captured when it started.
    val currentOnRemoved by rememberUpdatedState(onRemoved)

    // Runs one step at a time; failures are stored as translation keys.
    fun runRemoval(action: suspend () -> Unit) {
        // Busy is set synchronously before launching, so a second tap in the same frame is dropped
        // instead of starting a parallel step.
        if (busy.value) return
        busy.value = true
        failure.value = null
        scope.launch {
            try {
                action()
            } catch (cancelled: CancellationException) {
                // Cancellation, such as the scope ending when the composable leaves, is rethrown
                // rather than shown as a failure; finally still clears busy.
                throw cancelled
            } catch (error: Exception) {
                // For example, a PERMISSION reason stores "dav_device.permission".
                failure.value = deviceCalendarRemovalFailureLabel(error)
            } finally {
                busy.value = false
            }
        }
    }

    Column(Modifier.fillMaxWidth()) {
        TextButton(
            enabled = !busy.value,
            onClick = {
                runRemoval {
                    // Permission is requested only when missing; if the request also fails, the
                    // thrown reason becomes a failure label and no review is made.
                    if (!gateway.hasPermission() && !gateway.requestPermission()) {
                        throw DeviceCalendarRemovalException(
                            DeviceCalendarRemovalFailure.PERMISSION,
                        )
                    }
                    // A non-null target opens the confirmation dialog below.
                    pendingTarget.value = gateway.reviewRemoval(calendar)
                }
            },
        ) { Text(tr("device_calendar.remove")) }
        if (busy.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        failure.value?.let { label ->
            Text(
                tr(label),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }

    pendingTarget.value?.let { target ->
        DeviceCalendarRemovalConfirmation(
            target = target,
            busy = busy.value,
            failure = failure.value,
            onDismiss = { if (!busy.value) pendingTarget.value = null },
            onConfirm = {
                runRemoval {
                    gateway.removeCalendar(target)
                    // Reached only if removeCalendar returns; on an exception the dialog stays
                    // open and shows the failure.
                    pendingTarget.value = null
                    currentOnRemoved()
                }
            },
        )
    }
}

@Composable
fun DeviceCalendarRemovalConfirmation(
    target: DeviceCalendarRemovalTarget,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    failure: String? = null,
) {
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(enabled = !busy, onClick = onConfirm) {
                Text(tr("device_calendar.remove_action"))
            }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) { Text(tr("action.cancel")) }
        },
        title = { Text(tr("device_calendar.remove_title")) },
        text = {
            Column {
                // A blank name, such as "" or only spaces, shows the unavailable text instead.
                val accountLabel = target.accountName.ifBlank {
                    tr("dav_device.account_unavailable")
                }
                Text(
                    tr(
                        "device_calendar.remove_confirm",
                        "name" to target.calendar.displayName,
                        "account" to accountLabel,
                    ),
                )
                if (target.managedByAccount) {
                    Text(tr("device_calendar.remove_external"))
                }
                failure?.let {
                    Text(tr(it), color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}

/**
 * Errors of any other type have a null reason and fall to the else key, as does any reason not
 * listed.
 */
fun deviceCalendarRemovalFailureLabel(error: Exception): String =
    when ((error as? DeviceCalendarRemovalException)?.reason) {
        DeviceCalendarRemovalFailure.UNSUPPORTED -> "device_calendar.remove_unsupported"
        DeviceCalendarRemovalFailure.PERMISSION -> "dav_device.permission"
        DeviceCalendarRemovalFailure.CHANGED -> "device_calendar.remove_changed"
        DeviceCalendarRemovalFailure.REJECTED -> "device_calendar.remove_rejected"
        else ->
            "device_calendar.remove_unconfirmed"
    }
