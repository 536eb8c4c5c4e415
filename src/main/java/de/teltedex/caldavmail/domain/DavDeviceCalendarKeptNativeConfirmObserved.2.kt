/*
 * Confirms a kept calendar request from an earlier observation. It throws if the binding, device
 * key, request version or native inventory revision changed since then. It returns the binding
 * unchanged when both sides already match the request, and otherwise prepares an observed step and
 * dispatches it.
 */
package de.teltedex.caldavmail.domain

internal suspend fun DavDeviceCalendarKeptNative.confirmObservedBinding(
    observation: DavDeviceCalendarKeptObservation,
): DavDeviceBinding {
    val current = requireNotNull(bindings.get(observation.binding.id))

    // Whole-binding equality makes any change since the observation fail.
    if (current != observation.binding || current.source.deviceKey != deviceKey) {
        throw DavDeviceBindingChanged()
    }

    // single throws when the request id matches no keep or several.
    val request =
        current.calendarKeeps.single { candidate ->
            candidate.id == observation.requestId
        }

    require(
        observation.transfer.outgoing == null &&
            observation.transfer.requestVersion == davCalendarKeepPushVersion(request),
    )

    observation.server.revalidate()

    val nativeCurrent = contents.inventory(current)

    // Re-reading the native inventory catches device edits made after the observation.
    if (nativeCurrent.revision != observation.inventory.revision) {
        throw DavDeviceCalendarWritePreconditionChanged()
    }

    // The observed remote state already matches the kept request on both sides.
    val settled =
        observation.reference == request.snapshot.remoteOriginal &&
            calendarMailEtagIdentity(observation.resource.etag) ==
            calendarMailEtagIdentity(request.snapshot.remoteVersion) &&
            observation.transfer.nativeTargets == observation.transfer.nativeBefore &&
            davCalendarKeptResourceSettled(current, request, observation.inventory)
    if (settled) return current

    val step =
        prepareKeptObservedStep(
            current,
            request.id,
            observation.inventory,
            observation.resource,
            observation.reference,
            originals,
            newCalendarRecordId(),
        )
    val checkLocal = source.localCheckpoint(current.id, current.generation)
    // The closure re-checks the local checkpoint for this generation and revalidates the server.
    return dispatch(current, request, step, observation.inventory) {
        checkLocal()
        observation.server.revalidate()
    }
}
