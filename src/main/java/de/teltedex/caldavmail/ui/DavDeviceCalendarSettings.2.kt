/*
 * Wraps Compose state cells in small read and write functions and builds a guarded action runner
 * for calendar settings on top of them. act refuses a second action while busy is true, clears the
 * old failure and problems, then launches the action in the given scope and records a failure
 * label if it throws. permission asks for calendar access only when it is missing. bindingSelected
 * passes a chosen binding through runBindingAction into act.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivationChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarRuntime
import de.teltedex.caldavmail.domain.DavDeviceCalendarRuntimeStatus
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceKind
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers for the calendar settings screen: reading and writing the screen's
// observed state cells, a permission check with a request fallback, and a
// guarded runner that performs a calendar action while tracking busy, failure
// and problem state.

private fun readRevision(revision: State<Long>): Long =
    revision.value

/**
 * Each reader returns the cell's current value, so a caller reading it during composition is
 * recomposed when the value changes.
 */
private fun readStatuses(
    statuses: State<Map<String, DavDeviceCalendarRuntimeStatus>>
): Map<String, DavDeviceCalendarRuntimeStatus> =
    statuses.value

private fun readBindingState(
    state: State<DeviceCalendarBindingState?>
): DeviceCalendarBindingState? =
    state.value

private fun writeDirection(direction: MutableState<DavDeviceDirection>, value: DavDeviceDirection) {
    direction.value = value
}

private fun readBusy(busy: MutableState<Boolean>): Boolean =
    busy.value

private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun readFailure(failure: MutableState<String?>): String? =
    failure.value

private fun writeFailure(failure: MutableState<String?>, value: String?) {
    failure.value = value
}

private fun readActionProblems(actionProblems: MutableState<List<String>>): List<String> =
    actionProblems.value

private fun writeActionProblems(actionProblems: MutableState<List<String>>, value: List<String>) {
    actionProblems.value = value
}

private fun readChoice(
    choice: MutableState<DavDeviceCalendarActivationChoice?>
): DavDeviceCalendarActivationChoice? =
    choice.value

private fun writeChoice(
    choice: MutableState<DavDeviceCalendarActivationChoice?>,
    value: DavDeviceCalendarActivationChoice?
) {
    choice.value = value
}

private fun readDeleting(deleting: MutableState<Boolean>): Boolean =
    deleting.value

private fun writeDeleting(deleting: MutableState<Boolean>, value: Boolean) {
    deleting.value = value
}

/**
 * Suspends only when access is missing, and then returns whatever the request reports.
 */
internal suspend fun permission(containers: DavDeviceContainers): Boolean {
    if (containers.hasPermission(DavDeviceKind.CALENDAR)) {
        return true
    }
    return containers.requestPermission(DavDeviceKind.CALENDAR)
}

// Runs the action unless one is already in progress; clears earlier failures
// and problems first and always resets the busy flag afterwards.
internal fun act(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    actionProblems: MutableState<List<String>>,
    action: suspend () -> Unit
) {
    // Busy is set before the coroutine starts, so a repeat call made before the launched action
    // begins is ignored.
    if (readBusy(busy)) {
        return
    }
    writeBusy(busy, true)
    writeFailure(failure, null)
    writeActionProblems(actionProblems, emptyList())
    scope.launch {
        try {
            action()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // Any other Exception becomes the label stored in failure, and problems stay cleared.
            writeFailure(failure, davDeviceDirectionFailureLabel(error))
        } finally {
            // Runs after success, failure or cancellation, so the next act call is accepted.
            writeBusy(busy, false)
        }
    }
}

private fun bindingSelected(
    binding: DavDeviceBinding?,
    runtime: DavDeviceCalendarRuntime,
    containers: DavDeviceContainers,
    failure: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    actionProblems: MutableState<List<String>>
) {
    // With no binding selected, nothing runs and no state changes.
    if (binding == null) {
        return
    }
    // runBindingAction is evaluated before act checks busy, so it is built even when act then
    // ignores it.
    act(scope, busy, failure, actionProblems, runBindingAction(runtime, binding, containers, failure))
}
