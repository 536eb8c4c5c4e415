/*
 * Starts, resumes or stops a DAV device binding from the UI and reports problems through the
 * failure state as string keys. A permission check runs first unless the binding is being stopped
 * with KEEP and has no dispatching non-push operation. After that, the binding's phase picks one
 * path: stop through management, offer a fresh activation choice, or resume.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivation
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivationChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarManagement
import de.teltedex.caldavmail.domain.DavDeviceCalendarSeedResult
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceOperationKind
import de.teltedex.caldavmail.domain.DavDeviceOperationState
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.DavDeviceSource
import de.teltedex.caldavmail.domain.DavDeviceStopAction

private suspend fun activateDavDevice(
    binding: DavDeviceBinding,
    management: DavDeviceCalendarManagement,
    activation: DavDeviceCalendarActivation,
    source: DavDeviceSource,
    calendar: CalendarCollection,
    containers: DavDeviceContainers,
    failure: MutableState<String?>,
    choice: MutableState<DavDeviceCalendarActivationChoice?>,
    permission: suspend (DavDeviceContainers) -> Boolean,
) {
    // Keeping a stopping binding needs no permission unless a non-push operation is still dispatching.
    val permissionFree = binding.phase == DavDevicePhase.STOPPING &&
        binding.stopAction == DavDeviceStopAction.KEEP &&
        binding.operations.none {
            it.state == DavDeviceOperationState.DISPATCHING &&
                it.kind != DavDeviceOperationKind.PUSH_UPSERT
        }
    // When permissionFree is true the permission callback is never invoked, because &&
    // short-circuits.
    if (!permissionFree && !permission(containers)) {
        failure.value = "dav_device.permission"
        return
    }
    when {
    binding.phase == DavDevicePhase.STOPPING -> {
        // A STOPPING binding is expected to carry a stop action; a null one throws
        // IllegalStateException here.
        val action = binding.stopAction ?: error("Required value was null.")
        val stopped = management.stop(binding.id, action)
        // A false result from stop means the binding could not stop yet, so it is shown as
        // pending.
        if (!stopped) {
            failure.value = "dav_device.pending"
        }
    }
    // Only a PREPARING binding with no recorded operations gets a new choice; one that already has
    // operations falls through to resume.
    binding.phase == DavDevicePhase.PREPARING && binding.operations.isEmpty() ->
        choice.value = activation.prepare(source, binding.direction, calendar.displayName)
    else -> {
    // Resume is keyed by binding id and generation, and only a Blocked result sets a failure; any
    // other result leaves the state untouched.
    when (
        activation.resume(
            binding.id,
            binding.generation,
        )
    ) {
    is DavDeviceCalendarSeedResult.Blocked -> failure.value = "dav_device.pending"
    else -> Unit
    }
    }
    }
}
