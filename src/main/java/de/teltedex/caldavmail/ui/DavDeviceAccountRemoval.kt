/*
 * Confirms the removal of an account. It first makes sure calendar permission is held when the
 * chosen stop action or a dispatching operation needs it. When calendar management is on, it then
 * has DavDeviceCalendarManagement stop the account's bindings. The outcome goes back through the
 * passed Compose states: onConfirm runs only when the stop completes, and a refusal, an incomplete
 * stop or an error sets failed instead.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarManagement
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDeviceOperationKind
import de.teltedex.caldavmail.domain.DavDeviceOperationState
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.accountKey
import java.util.concurrent.CancellationException

internal suspend fun confirmAccountRemoval(
    containers: DavDeviceContainers,
    manageCalendars: Boolean,
    bindings: EncryptedDavDeviceBindings,
    account: AccountDraft,
    onConfirm: () -> Unit,
    associated: MutableState<List<DavDeviceBinding>>,
    action: MutableState<DavDeviceStopAction>,
    failed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    try {
        // Deleting, or interrupting a running non-upsert operation, needs calendar access.
        val needsPermission = associated.value.isNotEmpty() && (
            action.value == DavDeviceStopAction.DELETE ||
                associated.value.any { binding -> binding.operations.any { it.state == DavDeviceOperationState.DISPATCHING && it.kind != DavDeviceOperationKind.PUSH_UPSERT } }
            )
        if (needsPermission) {
            // Permission is requested only when it is not already held; a refusal sets failed and
            // returns early, and the finally block still clears busy.
            if (!containers.hasPermission(DavDeviceKind.CALENDAR) && !containers.requestPermission(DavDeviceKind.CALENDAR)) {
                failed.value = true
                return
            }
        }
        val complete = if (manageCalendars) {
            // checkNotNull throws if the containers have no device key, and the generic catch
            // below turns that into failed; deletion counts as confirmed only when the action
            // itself is DELETE.
            DavDeviceCalendarManagement(bindings, checkNotNull(containers.deviceKey), containers)
                .stopAccount(account.accountKey(), action.value, confirmedDeletion = action.value == DavDeviceStopAction.DELETE)
        } else {
            // With calendar management off, nothing is stopped and the removal is treated as
            // complete.
            true
        }
        if (complete) onConfirm()
        else failed.value = true
    } catch (exception: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failed removal.
        throw exception
    } catch (_: Exception) {
        failed.value = true
    } finally {
        // Runs on every exit, including the early return and a rethrown cancellation, so the UI
        // never stays busy.
        busy.value = false
    }
}
