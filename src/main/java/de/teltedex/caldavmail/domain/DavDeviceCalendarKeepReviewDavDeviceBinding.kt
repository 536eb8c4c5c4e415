/*
 * Rechecks that the binding, the source identity, the remote resource and the device revision
 * still match the reviewed snapshot, then stages a kept-change request for one resource and
 * confirms it. Each mismatch throws, so staging only happens on an unchanged view. A failed
 * confirmation still returns the stored binding once its keep has reached DISPATCHING.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

internal suspend fun DavDeviceCalendarKeepReview.reviewDavDeviceBinding(
    id: String,
    binding: DavDeviceBinding,
    identity: DavDeviceCalendarIdentity,
    server: DavDeviceCalendarSourceInventory,
    generation: Long,
    remote: CalDavResource,
    native: DavDeviceCalendarInventory,
    checkpoint: DavDeviceCalendarKeptCheckpoint,
    reference: CalendarOriginalReference,
    resourceId: String,
): DavDeviceBinding {
    if (bindings.get(id) != binding) throw DavDeviceBindingChanged()
    owned(binding)
    identity.revalidate()
    server.revalidate()
    val fresh = source.identity(id, generation, principalReader)
    // Mailbox addresses compare as lowercase sets, so order, case and repeats are ignored: [A@x,
    // a@x] matches [a@x].
    if (
        !fresh.permits(DavDeviceDirection.DAV_TO_DEVICE) ||
        fresh.principal.principalUrl != identity.principal.principalUrl ||
        fresh.mailboxAddresses.map(String::lowercase).toSet() !=
        identity.mailboxAddresses.map(String::lowercase).toSet()
    ) throw DavDeviceCalendarSourceChanged()
    val inventory = source.inventory(id, generation)
    // singleOrNull yields null for zero or several matching hrefs, so duplicate hrefs also fail
    // this check.
    if (inventory.resources.singleOrNull { it.href == remote.href } != remote) {
        throw DavDeviceCalendarKeptChangesUnavailable("observation_changed")
    }
    val observed = contents.inventory(binding)
    if (observed.revision != native.revision)
        throw DavDeviceCalendarKeptChangesUnavailable("observation_changed")
    fresh.revalidate()
    inventory.revalidate()
    // single throws unless exactly one staged keep has this resourceId.
    val request = DavDeviceCalendarKeptRequests(bindings, deviceKey, originals)
        .stage(binding, checkpoint, native, remote, reference)
        .calendarKeeps
        .single { it.snapshot.resourceId == resourceId }
    return try {
        DavDeviceCalendarKeepConfirmation(
            bindings = bindings,
            deviceKey = deviceKey,
            source = source,
            originals = originals,
            contents = contents,
            writer = writer,
        ).confirm(id, request.id)
    } catch (requestFailure: CancellationException) {
        // Cancellation is rethrown before the generic handler so it is never absorbed as a
        // confirmation failure.
        throw requestFailure
    } catch (requestFailure: Exception) {
        val current = bindings.get(id)
        if (current?.calendarKeeps?.singleOrNull { it.id == request.id }?.state
            != DavDeviceOperationState.DISPATCHING) {
            throw requestFailure
        }
        checkNotNull(current)
    }
}
