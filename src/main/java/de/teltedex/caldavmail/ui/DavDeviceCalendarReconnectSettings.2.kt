/*
 * Wraps each piece of the device-calendar reconnect screen's Compose state in a small read or
 * write function, so callers reach `.value` only through these helpers. It also runs
 * permission-gated background work for that screen. A call to runBusyWork marks the screen busy
 * through both the working state and the onBusyChange callback, clears any earlier failure, and
 * then launches the work in the given scope. The failure state ends up holding either a permission
 * label or a label derived from the thrown exception. The working flag is reset on every exit
 * path.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalDavResource
import de.teltedex.caldavmail.domain.DavCalendarPendingImportRestoreProposal
import de.teltedex.caldavmail.domain.DavCalendarPresenceProposal
import de.teltedex.caldavmail.domain.DavCalendarUnmappedRetentionProposal
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectPlan
import de.teltedex.caldavmail.domain.DavDeviceCalendarRow
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

// Read and write helpers for the reconnect screen's remembered state values, and the
// routine that runs a busy task guarded by a calendar permission check.
private fun readWorking(value: MutableState<Boolean>): Boolean = value.value

private fun writeWorking(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readOpened(value: MutableState<Boolean>): Boolean = value.value

private fun writeOpened(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readAccounts(value: MutableState<List<AccountDraft>>): List<AccountDraft> =
    value.value

private fun writeAccounts(
    state: MutableState<List<AccountDraft>>,
    value: List<AccountDraft>,
) {
    state.value = value
}

/**
 * Internal rather than private, so code elsewhere in the module can read the selected account key,
 * while its writer stays private to this file.
 */
internal fun readAccountKey(value: MutableState<String>): String = value.value

private fun writeAccountKey(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

/**
 * Also internal, like readAccountKey, so the chosen direction can be read outside this file but
 * written only here.
 */
internal fun readDirection(value: MutableState<DavDeviceDirection>): DavDeviceDirection =
    value.value

private fun writeDirection(
    state: MutableState<DavDeviceDirection>,
    value: DavDeviceDirection,
) {
    state.value = value
}

private fun readPlan(
    value: MutableState<DavDeviceCalendarReconnectPlan>,
): DavDeviceCalendarReconnectPlan = value.value

private fun writePlan(
    state: MutableState<DavDeviceCalendarReconnectPlan>,
    value: DavDeviceCalendarReconnectPlan,
) {
    state.value = value
}

private fun readSelected(
    value: MutableState<DavCalendarPresenceProposal>,
): DavCalendarPresenceProposal = value.value

private fun writeSelected(
    state: MutableState<DavCalendarPresenceProposal>,
    value: DavCalendarPresenceProposal,
) {
    state.value = value
}

private fun readComparison(
    value: MutableState<DavDeviceCalendarKeepChoice>,
): DavDeviceCalendarKeepChoice = value.value

private fun writeComparison(
    state: MutableState<DavDeviceCalendarKeepChoice>,
    value: DavDeviceCalendarKeepChoice,
) {
    state.value = value
}

private fun readUnmapped(
    value: MutableState<DavCalendarUnmappedRetentionProposal>,
): DavCalendarUnmappedRetentionProposal = value.value

private fun writeUnmapped(
    state: MutableState<DavCalendarUnmappedRetentionProposal>,
    value: DavCalendarUnmappedRetentionProposal,
) {
    state.value = value
}

private fun readRestore(
    value: MutableState<DavCalendarPendingImportRestoreProposal>,
): DavCalendarPendingImportRestoreProposal = value.value

private fun writeRestore(
    state: MutableState<DavCalendarPendingImportRestoreProposal>,
    value: DavCalendarPendingImportRestoreProposal,
) {
    state.value = value
}

private fun readNewRemote(value: MutableState<List<CalDavResource>>): List<CalDavResource> =
    value.value

private fun writeNewRemote(
    state: MutableState<List<CalDavResource>>,
    value: List<CalDavResource>,
) {
    state.value = value
}

private fun readNewNative(
    value: MutableState<List<DavDeviceCalendarRow>>,
): List<DavDeviceCalendarRow> = value.value

private fun writeNewNative(
    state: MutableState<List<DavDeviceCalendarRow>>,
    value: List<DavDeviceCalendarRow>,
) {
    state.value = value
}

private fun readFailure(value: MutableState<String?>): String? = value.value

private fun writeFailure(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

// Runs the work only when calendar permission is granted (asking for it if needed);
// ignored while busy, and always clears the busy state when done.
private fun runBusyWork(
    busy: Boolean,
    onBusyChange: (Boolean) -> Unit,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    failure: MutableState<String?>,
    containers: DavDeviceContainers,
    work: suspend () -> Unit,
) {
    // The guard uses the caller's busy value, not the working state, so a repeat request is
    // dropped only when the caller already reports busy; nothing is written and the callback is
    // not called.
    if (busy) {
        return
    }
    // Both busy signals are set before launching, so the screen shows busy at once rather than
    // after the coroutine is scheduled.
    writeWorking(working, true)
    onBusyChange(true)
    // Clearing first keeps a failure from an earlier run from lingering over the new attempt.
    writeFailure(failure, null)
    scope.launch {
        try {
            // The request suspends only when permission is missing, and work runs in either
            // granted branch.
            if (!containers.hasPermission(DavDeviceKind.CALENDAR)) {
                if (!containers.requestPermission(DavDeviceKind.CALENDAR)) {
                    // A refused request ends the run without calling work; this label becomes the
                    // failure, and the finally block still clears busy.
                    writeFailure(failure, "dav_device.permission")
                } else {
                    work()
                }
            } else {
                work()
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so that cancelling the scope stops the coroutine instead of being reported
            // as a failure; the finally block still runs.
            throw cancellation
        } catch (exception: Exception) {
            // Any other exception, from the permission calls or from work, is turned into a label
            // here rather than escaping the coroutine.
            writeFailure(failure, davDeviceDirectionFailureLabel(exception))
        } finally {
            // Runs on success, refusal, failure and cancellation, so the working state and the
            // callback are always reset together.
            writeWorking(working, false)
            onBusyChange(false)
        }
    }
}
