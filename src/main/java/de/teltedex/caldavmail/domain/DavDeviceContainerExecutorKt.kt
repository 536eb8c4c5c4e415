/*
 * Predicates that recognise a binding left part-way through creating its device container, either
 * in general or only for calendars.
 */
package de.teltedex.caldavmail.domain

/**
 * True only when the binding is stopping and has no provider, no finished initial seed, no
 * mappings and no calendar keeps; at least one CREATE_CONTAINER operation must still be
 * DISPATCHING, and every operation must be a container create or delete. An empty operation list
 * fails the any check, so it returns false.
 */
fun davDeviceUnfinishedContainerCreation(binding: DavDeviceBinding): Boolean = binding.phase == DavDevicePhase.STOPPING && binding.provider == null && !binding.initialSeedComplete && binding.mappings.isEmpty() && binding.calendarKeeps.isEmpty() && binding.operations.any { it.kind == DavDeviceOperationKind.CREATE_CONTAINER && it.state == DavDeviceOperationState.DISPATCHING } && binding.operations.all { it.kind in setOf(DavDeviceOperationKind.CREATE_CONTAINER, DavDeviceOperationKind.DELETE_CONTAINER) }

/**
 * Same test limited to CALENDAR sources; the && checks the kind first, so the general test runs
 * only for calendars.
 */
fun davCalendarUnfinishedContainerCreation(binding: DavDeviceBinding): Boolean = binding.source.kind == DavDeviceKind.CALENDAR && davDeviceUnfinishedContainerCreation(binding)

// True when "after" differs from "before" only by suspending the dispatching creation and an already confirmed container deletion.
fun davDeviceContainerDeletionRetiresCreation(before: DavDeviceBinding, after: DavDeviceBinding, operation: DavDeviceOperation): Boolean = davDeviceUnfinishedContainerCreation(before) && before.stopAction == DavDeviceStopAction.DELETE && before.source == after.source && before.generation == after.generation && after.copy(revision = before.revision, operations = before.operations) == before && after.phase == DavDevicePhase.STOPPING && after.stopAction == DavDeviceStopAction.DELETE && after.provider == null && operation.kind == DavDeviceOperationKind.CREATE_CONTAINER && operation.state == DavDeviceOperationState.DISPATCHING && after.operations.singleOrNull { it.id == operation.id } == operation.copy(state = DavDeviceOperationState.SUSPENDED) && after.operations.any { it.kind == DavDeviceOperationKind.DELETE_CONTAINER && it.generation == after.generation && it.state == DavDeviceOperationState.CONFIRMED && it in before.operations }
