/*
 * Decides whether a confirmed kept-calendar request still holds on the device and in the remote
 * collection. The loader checks that the binding's mappings agree with the snapshot's original and
 * loads it, and the reviewer compares the matching remote member against that original, then
 * revalidates the remote inventory.
 */
package de.teltedex.caldavmail.domain

internal suspend fun loadDavCalendarKeptOriginal(
    binding: DavDeviceBinding,
    snapshot: DavDeviceCalendarKeptSnapshot,
    originals: CalendarOriginalDocuments
): CalendarOriginalDocument {
    // Each mapping for the snapshot's resource must carry an original, or requireNotNull throws;
    // distinct collapses repeated originals.
    val mappedOriginals = binding.mappings
        .asSequence()
        .filter { it.resourceId == snapshot.resourceId }
        .map { requireNotNull(it.original) }
        .distinct()
        .toList()
    require(
        mappedOriginals.isNotEmpty() &&
            mappedOriginals.all {
                it.id == snapshot.remoteOriginal.id &&
                    it.interpretationTimeZone == snapshot.remoteOriginal.interpretationTimeZone
            }
    )
    val firstRead = originals.load(snapshot.remoteOriginal)
    val originalUids = firstRead.components.map { it.uid }.toSet()
    val secondRead = originals.load(mappedOriginals.first())
    // Both loads must give the same set of component UIDs, so order and duplicate UIDs do not
    // matter.
    require(originalUids == secondRead.components.map { it.uid }.toSet())
    return firstRead
}

internal suspend fun reviewDavCalendarKeptPresence(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
    remote: DavDeviceCalendarSourceInventory,
    originals: CalendarOriginalDocuments
): DavCalendarKeptPresence {
    require(request in binding.calendarKeeps && request.state == DavDeviceOperationState.CONFIRMED)
    require(request.snapshot.hasPresenceMetadata)
    require(remote.source == binding.source && remote.generation == binding.generation)
    request.validate(binding)
    val snapshot = request.snapshot
    val original = loadDavCalendarKeptOriginal(binding, snapshot, originals)
    val memberIdentity = davDeviceCalendarMemberIdentity(binding.source.collectionId, snapshot.resourceId)
    val currentMember = remote.resources.singleOrNull {
        davDeviceCalendarMemberIdentity(binding.source.collectionId, it.href) == memberIdentity
    }
    // If the snapshot recorded the resource as absent, it counts as present here only while it
    // stays absent. Otherwise the member must exist with a matching etag identity and identical
    // calendar text.
    val remotePresent = if (!snapshot.remotePresent) {
        currentMember == null
    } else {
        currentMember != null &&
            calendarMailEtagIdentity(currentMember.etag) == calendarMailEtagIdentity(snapshot.remoteVersion) &&
            currentMember.icalendar == original.text
    }
    val localPresent = davCalendarKeptResourceSettled(binding, request, inventory)
    remote.revalidate()
    return DavCalendarKeptPresence(localPresent, remotePresent)
}
