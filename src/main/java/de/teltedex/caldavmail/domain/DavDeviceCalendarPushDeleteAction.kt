/*
 * Decides whether a locally deleted calendar resource may be pushed as a delete to the remote DAV
 * collection and, if so, queues that push. The binding must be active at the expected generation,
 * and the deletion must be shown either by a confirmed keep whose resource is gone locally or by a
 * review of the local inventory. The remote copy's etag and text must still match the stored
 * original, and the participants must match the account's mailbox addresses; any mismatch returns
 * a blocked result. Just before enqueueing, account and remote are revalidated and binding and
 * inventory are reread, so a concurrent change throws DavDeviceBindingChanged instead of queuing.
 */
package de.teltedex.caldavmail.domain

import java.util.Locale

/** Device calendar push delete. */
class DavDeviceCalendarPushDeleteAction(
    private val pushDelete: DavDeviceCalendarPushDelete,
    private val id: String,
    private val generation: Long,
    private val resource: String,
) {
    suspend operator fun invoke(): DavDeviceCalendarPushDeleteResult {
        val current = pushDelete.current(id)
        // A stale action, inactive or at another generation, fails here with
        // IllegalArgumentException.
        require(current.phase == DavDevicePhase.ACTIVE && current.generation == generation)
        // Bindings that only flow from DAV to device never push deletions.
        if (current.direction == DavDeviceDirection.DAV_TO_DEVICE) return DavDeviceCalendarPushDeleteResult.Unchanged
        pushDelete.owned(current)
        val inventory = pushDelete.contents.inventory(current)
        // Zero matches, and likewise several matches, give null, so the resource then goes through
        // the review path below.
        val keep = current.calendarKeeps.singleOrNull { it.snapshot.resourceId == resource }
        // A kept resource is only pushed once it and its native step are confirmed and it is gone locally.
        if (keep != null && (
                keep.state != DavDeviceOperationState.CONFIRMED ||
                    keep.nativeStep.let { it != null && it.state != DavDeviceOperationState.CONFIRMED } ||
                    !davCalendarKeptResourceDeleted(current, keep, inventory)
                )
        ) {
            return DavDeviceCalendarPushDeleteResult.Unchanged
        }
        // The review runs only without a keep; a keep supplies the etag and participants from its
        // snapshot instead.
        val review = if (keep == null) {
            reviewDavDeviceCalendarLocalResource(
                binding = current,
                resourceId = resource,
                inventory = inventory,
                originals = pushDelete.originals,
            )
        } else {
            null
        }
        if (review != null && !review.resourceDeleted) return DavDeviceCalendarPushDeleteResult.Unchanged
        val account = pushDelete.source.identity(id, generation, pushDelete.principalReader)
        if (!account.permits(current.direction)) return pushDelete.blocked("push_rights")
        val remote = pushDelete.source.inventory(id, generation)
        val mappings = current.mappings.filter { it.resourceId == resource }
        // With no review the keep path is taken, and first() throws if no mapping exists for the
        // resource.
        val original = review?.original ?: checkNotNull(mappings.first().original)
        val etag = review?.expectedRemoteVersion ?: keep!!.snapshot.remoteVersion
        val participants = keep?.snapshot?.participants ?: davCalendarKeptParticipants(current, checkNotNull(review))
        val remoteIdentity = keep?.snapshot?.remoteOriginal ?: original
        val remoteDocument = pushDelete.originals.load(remoteIdentity)
        // Both sides go through the same identity function, so href spellings that map to one
        // member compare equal.
        val remoteResource = remote.resources.singleOrNull {
            davDeviceCalendarMemberIdentity(current.source.collectionId, it.href) ==
                davDeviceCalendarMemberIdentity(current.source.collectionId, resource)
        }
        // If the resource is already absent remotely, the conflict check is skipped.
        if (remoteResource != null) {
            if (
                calendarMailEtagIdentity(remoteResource.etag) != calendarMailEtagIdentity(etag) ||
                remoteResource.icalendar != remoteDocument.text
            ) {
                return pushDelete.blocked("remote_changed")
            }
        }
        val pushParticipants = participants.map { it.lowercase(Locale.ROOT) }.toSet()
        val collectionParticipants = account.mailboxAddresses.map { it.lowercase(Locale.ROOT) }.toSet()
        if (pushParticipants != collectionParticipants) return pushDelete.blocked("push_principal_changed")
        val payload = DavDeviceCalendarDeletePayload(
            current.source,
            resource,
            original,
            mappings,
            inventory.calendar.encode(),
        )
        val operation = DavDeviceOperation(
            id = newCalendarRecordId(),
            generation = generation,
            kind = DavDeviceOperationKind.PUSH_DELETE,
            origin = DavDeviceOperationOrigin.USER_CHANGE,
            entityKey = davCalendarResourceKey(resource),
            payloadReference = DavDeviceCalendarPushDeletePayload(
                native = payload,
                principalUrl = account.principal.principalUrl,
                participants = account.mailboxAddresses,
                keepRequestId = keep?.id.orEmpty(),
                keepRequestVersion = keep?.let { davCalendarKeepPushVersion(it) }.orEmpty(),
                remoteOriginal = keep?.snapshot?.remoteOriginal ?: original,
            ).encode(),
            expectedRemoteVersion = etag,
            expectedProviderVersion = inventory.revision,
        )
        account.revalidate()
        remote.revalidate()
        // Compares the freshly read binding with the one read at the start.
        if (pushDelete.current(id) != current) throw DavDeviceBindingChanged()
        val latest = pushDelete.contents.inventory(current)
        // A revision change means the device calendar was edited after the payload snapshot.
        if (latest.revision != inventory.revision) throw DavDeviceBindingChanged()
        pushDelete.bridge.enqueue(current, operation)
        // The result of start for the new operation id becomes the action's result.
        return pushDelete.start(id, operation.id)
    }
}
