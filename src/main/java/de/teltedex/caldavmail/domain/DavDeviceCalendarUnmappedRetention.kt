/*
 * Records a confirmed retention of a calendar item that the device binding does not map. The item
 * is either one remote resource, found by its href, or one native master event together with its
 * exception rows. prepare checks the binding, generation, container permission, provider and
 * principal, snapshots the remote and local inventories, and packs the item into a
 * DavCalendarUnmappedRetention payload. The proposal it returns carries the observed revisions and
 * a checkpoint closure. retain revalidates the proposal, then appends a RETAIN_CALENDAR_UNMAPPED
 * operation inside the bridge's calendar direction barrier.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DavDeviceCalendarUnmappedRetention(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    private val principalReader: suspend (
        AccountDraft,
        CalendarCollection,
    ) -> CalendarPrincipalIdentity = ::readDefaultDavCalendarPrincipal
) {
    /**
     * Any mismatch fails through require or requireNotNull with IllegalArgumentException, so no
     * partial proposal is returned. The generation must equal the stored binding's generation, so
     * a caller holding a stale generation is rejected.
     */
    suspend fun prepare(
        id: String,
        generation: Long,
        resourceId: String = "",
        masterId: String = "",
    ): DavCalendarUnmappedRetentionProposal = withContext(Dispatchers.Default) {
        // Exactly one of a remote resource or a native master event is retained.
        require((resourceId.isEmpty()) xor (masterId.isEmpty()))
        val binding = requireNotNull(bindings.get(id))
        val connection = requireNotNull(calendarConnectionReview(binding))
        require(
            binding.source.deviceKey == deviceKey &&
                binding.generation == generation &&
                containers.supported &&
                containers.deviceKey == deviceKey &&
                containers.hasPermission(DavDeviceKind.CALENDAR)
        )
        val owner = containers.inspect(binding)
        require(owner.ready && owner.provider == binding.provider)
        val identity = source.identity(
            id,
            generation,
            principalReader,
        )
        // A binding with no pending direction cannot be retained against. The identity must permit
        // that direction, and its principal URL must equal the one decoded from the connection's
        // payload reference.
        val direction = requireNotNull(binding.pendingDirection)
        require(
            identity.permits(direction) &&
                identity.principal.principalUrl == DavDeviceCalendarDirectionPayload.decode(
                    connection.payloadReference
                ).principalUrl
        )
        val remote = source.inventory(id, generation)
        val local = contents.inventory(binding)
        davCalendarConfiguredSetup(binding, local.calendar)
        // On the master path frames is filled, originalReference stays null and remoteEtag stays
        // empty. On the resource path frames stays empty and the etag and original reference are
        // set.
        var frames = emptyMap<String, String>()
        val originalReference: CalendarOriginalReference?
        var remoteEtag = ""
        if (resourceId.isEmpty()) {
            // single throws when no row, or more than one row, has this id, so an unknown masterId
            // fails here.
            val master = local.events.single { it.id.toString() == masterId }
            // The row must be a master rather than an exception instance, and it must not be
            // marked deleted.
            require(
                master["original_id"].isNullOrEmpty() &&
                    master["originalInstanceTime"].isNullOrEmpty() &&
                    master["deleted"] == "0"
            )
            // Collects the master and every exception that points at it. For example, master 42
            // with two rows whose original_id is "42" gives three related rows.
            val related = local.events.filter {
                it.id == master.id || it["original_id"] == masterId
            }
            // Rows already listed as managed native ids are refused, and every row must pass
            // davCalendarNativeCreationUnmarked.
            require(
                related.none { it.id.toString() in davCalendarManagedNativeIds(binding) } &&
                    related.all { davCalendarNativeCreationUnmarked(it) }
            )
            // Each frame is keyed by its row id as text, so the example above yields three
            // entries.
            frames = related.associate {
                it.id.toString() to encodeDavCalendarKeptFrame(davCalendarKeptFrame(local, it))
            }
            originalReference = null
        } else {
            // A resource that is already mapped, or already held by a calendar keep, is refused.
            require(
                binding.mappings.none { it.resourceId == resourceId } &&
                    binding.calendarKeeps.none { it.snapshot.resourceId == resourceId }
            )
            val resource = remote.resources.single { it.href == resourceId }
            remoteEtag = resource.etag
            // Takes the original stored by the latest earlier retention of the same resource key,
            // if there is one, and publishes it together with the current iCalendar text.
            val previous = binding.operations.lastOrNull {
                it.kind == DavDeviceOperationKind.RETAIN_CALENDAR_UNMAPPED &&
                    it.entityKey == davCalendarResourceKey(resourceId)
            }?.let { davCalendarUnmappedRetentionPayload(binding, it).original }
            originalReference = originals.publish(resource.icalendar, previous).reference
        }
        val payload = DavCalendarUnmappedRetention(
            binding.source,
            connection.id,
            calendarConnectionSource(binding).accountKey,
            identity.principal.principalUrl,
            identity.mailboxAddresses,
            local.calendar.encode(),
            resourceId,
            originalReference,
            remoteEtag,
            masterId,
            frames,
        )
        // The result is discarded, but any exception from encoding is raised here in prepare
        // rather than later in retain, which encodes the payload again.
        payload.encode()
        // Confirms that nothing changed while the payload was assembled. The same check is handed
        // to the proposal for later revalidation.
        checkpoint(id, binding, identity, remote, generation, local)
        DavCalendarUnmappedRetentionProposal(
            binding,
            payload,
            local.revision,
            remote.revision,
        ) {
            checkpoint(id, binding, identity, remote, generation, local)
        }
    }

    // Re-reads binding, identity, inventories and container state; throws if any changed.
    private suspend fun checkpoint(
        id: String,
        binding: DavDeviceBinding,
        identity: DavDeviceCalendarIdentity,
        remote: DavDeviceCalendarSourceInventory,
        generation: Long,
        local: DavDeviceCalendarInventory,
    ) {
        // The binding is compared both here and at the end, so a change made during the suspending
        // reads in between is also caught.
        if (bindings.get(id) != binding) throw DavDeviceBindingChanged()
        identity.revalidate()
        remote.revalidate()
        val fresh = source.identity(id, generation, principalReader)
        if (fresh.principal != identity.principal) throw DavDeviceCalendarWritePreconditionChanged()
        // Only the revisions are compared, so a new inventory with equal revisions counts as
        // unchanged.
        if (source.inventory(id, generation).revision != remote.revision) {
            throw DavDeviceCalendarWritePreconditionChanged()
        }
        if (contents.inventory(binding).revision != local.revision) {
            throw DavDeviceCalendarWritePreconditionChanged()
        }
        val owner = containers.inspect(binding)
        if (
            !containers.hasPermission(DavDeviceKind.CALENDAR) ||
            !owner.ready ||
            owner.provider != binding.provider
        ) throw DavDeviceBindingChanged()
        fresh.revalidate()
        if (bindings.get(id) != binding) throw DavDeviceBindingChanged()
    }

    suspend fun retain(
        proposal: DavCalendarUnmappedRetentionProposal,
    ): DavDeviceBinding = withContext(Dispatchers.Default) {
        // Runs the proposal's checks before the barrier. The binding is compared again inside the
        // barrier because it can change between the two points.
        proposal.revalidate()
        DavDeviceBridge(bindings, deviceKey).calendarDirectionBarrier {
            val binding = proposal.binding
            if (bindings.get(binding.id) != binding) throw DavDeviceBindingChanged()
            // The operation stores the revisions seen at prepare time, not the current ones, and
            // it is stored already CONFIRMED.
            val operation = DavDeviceOperation(
                newCalendarRecordId(),
                binding.generation,
                DavDeviceOperationKind.RETAIN_CALENDAR_UNMAPPED,
                DavDeviceOperationOrigin.ADMINISTRATION,
                proposal.payload.entityKey,
                proposal.payload.encode(),
                proposal.remoteRevision,
                proposal.nativeRevision,
                DavDeviceOperationState.CONFIRMED,
            )
            // The revision is bumped by one, for example 7 becomes 8, and the operation is
            // appended after the existing ones; prepare's lastOrNull relies on this order.
            val retained = binding.copy(
                revision = binding.revision + 1L,
                operations = binding.operations + operation,
            )
            // The binding read at prepare time is passed as the value being replaced.
            bindings.replace(binding, retained)
        }
    }
}
