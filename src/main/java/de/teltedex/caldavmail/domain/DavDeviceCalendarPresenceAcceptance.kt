/*
 * Turns one remote calendar resource that sits next to its active native projection into a
 * reviewable DAV-to-device baseline, then stages, confirms or restores it on the device. prepare
 * checks the binding, the device containers and the source identity, reads both the remote and the
 * native inventory, and packs them into a snapshot. The proposal it returns carries a closure that
 * reruns prepareCheck against the same binding, identity and inventories. stage, confirm and
 * restoreRemote all take that proposal. confirm and restoreRemote branch on whether the binding
 * already holds a keep for the resource.
 */
package de.teltedex.caldavmail.domain

/**
 * Accepts a remote calendar resource that is present next to its active native
 * projection as the DAV-to-device baseline, reusing the native keep
 * confirmation for the device write.
 */
class DavDeviceCalendarPresenceAcceptance(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments =
        CalendarOriginalDocuments(platformSecureTextStorage()),
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    private val principalReader: suspend (AccountDraft, CalendarCollection) ->
        CalendarPrincipalIdentity = { draft, selected -> defaultPrincipalReader(draft, selected) },
) {
    /** Builds a complete immutable review from one stable remote resource. */
    suspend fun prepare(
        id: String,
        generation: Long,
        resourceId: String,
    ): DavCalendarPresenceProposal {
        // A missing binding is reported as DavDeviceBindingChanged rather than as a require
        // failure.
        val loadedBinding = bindings.get(id) ?: throw DavDeviceBindingChanged()
        // The binding must belong to this device, be a calendar binding and still be at the
        // generation the caller saw. Otherwise require throws IllegalArgumentException.
        require(
            loadedBinding.source.deviceKey == deviceKey &&
                loadedBinding.source.kind == DavDeviceKind.CALENDAR &&
                loadedBinding.generation == generation,
        )
        // The decoded connection supplies the principal URL and the owner address checked against
        // the identity below.
        val parent = requireNotNull(loadedBinding.calendarConnectionReview())
        val connection = DavDeviceCalendarDirectionPayload.decode(parent.payloadReference)
        require(
            containers.supported &&
                containers.deviceKey == deviceKey &&
                containers.hasPermission(DavDeviceKind.CALENDAR),
        )
        // The owned containers must be ready and come from the same provider as the binding.
        val owned = containers.inspect(loadedBinding)
        require(owned.ready && owned.provider == loadedBinding.provider)
        val identity = source.identity(id, generation, principalReader)
        // An empty owner address skips the mailbox check. Otherwise any mailbox address must match
        // it ignoring case, so "Owner@Host" matches "owner@host".
        require(
            identity.permits(DavDeviceDirection.DAV_TO_DEVICE) &&
                identity.principal.principalUrl == connection.principalUrl &&
                (connection.setup.ownerAddress.isEmpty() ||
                    identity.mailboxAddresses.any {
                        it.equals(connection.setup.ownerAddress, ignoreCase = true)
                    }),
        )
        // The remote and native revisions read here are the ones prepareCheck later compares
        // against fresh reads.
        val remote = source.inventory(id, generation)
        val inventory = contents.inventory(loadedBinding)
        // singleOrNull yields null both when no keep matches and when several do, so either case
        // is treated as having no earlier keep.
        val existing = loadedBinding.calendarKeeps.singleOrNull {
            it.snapshot.resourceId == resourceId
        }
        // An earlier keep is only reusable once it is CONFIRMED and its native step is not
        // mid-dispatch.
        require(
            existing == null ||
                (existing.state == DavDeviceOperationState.CONFIRMED &&
                    existing.nativeStep?.state != DavDeviceOperationState.DISPATCHING),
        )
        // With an earlier keep, the review runs on the inventory as that keep recorded it. Without
        // one, it runs on the live native inventory.
        val provenanceInventory = existing?.let {
            davCalendarKeptProvenanceInventory(loadedBinding, it, inventory)
        } ?: inventory
        val review = reviewDavDeviceCalendarLocalResource(
            binding = loadedBinding,
            resourceId = resourceId,
            inventory = provenanceInventory,
            originals = originals,
            retainedEchoIds = existing?.retainedEchoIds.orEmpty().toSet(),
            detachedReview = true,
        )
        // Frames are captured from the same provenance inventory the review used, so both describe
        // one view of the device.
        val frames = captureDavCalendarKeptFrames(
            loadedBinding,
            review,
            provenanceInventory,
            existing?.snapshot,
        )
        // The master is the one frame with a null or empty original_id. Zero or several such
        // frames leave it null.
        val master = frames.values.singleOrNull { it.values["original_id"].isNullOrEmpty() }
        // Remote resources are matched through the same identity function applied to their href,
        // not by raw href equality with resourceId.
        val key = davDeviceCalendarMemberIdentity(loadedBinding.source.collectionId, resourceId)
        val resource = remote.resources.singleOrNull {
            davDeviceCalendarMemberIdentity(loadedBinding.source.collectionId, it.href) == key
        }
        // When the remote resource exists, its iCalendar text is published against the prior
        // reference and the new reference is used. Otherwise the earlier snapshot's original is
        // used, then the review's.
        val remoteOriginal = resource?.let { liveResource ->
            val published = originals.publish(
                liveResource.icalendar,
                existing?.snapshot?.remoteOriginal ?: review.original,
            )
            published.reference
        } ?: existing?.snapshot?.remoteOriginal ?: review.original
        val participants = davCalendarKeptParticipants(loadedBinding, review)
        // remoteVersion uses the same fallback order: etag, then earlier snapshot, then review.
        // localPresent needs a master whose deleted value is not "1".
        val snapshot = DavDeviceCalendarKeptSnapshot(
            source = loadedBinding.source,
            bindingId = loadedBinding.id,
            generation = loadedBinding.generation,
            resourceId = resourceId,
            commonSignature = davCalendarKeptMappingSignature(loadedBinding, resourceId),
            calendarSignature = inventory.calendar.encode(),
            localFrames = frames.mapValues { (_, frame) -> encodeDavCalendarKeptFrame(frame) },
            remoteOriginal = remoteOriginal,
            remoteVersion = resource?.etag ?: existing?.snapshot?.remoteVersion ?: review.expectedRemoteVersion,
            localRevision = inventory.revision,
            participants = participants,
            localPresent = master != null && master.values["deleted"] != "1",
            remotePresent = resource != null,
            historicalMaster = if (master == null) {
                // Only without a master frame is a historical master stored. It is the second
                // element of the master reference pair; otherwise the field is an empty string.
                encodeDavCalendarKeptFrame(
                    davCalendarKeptMasterReference(
                        loadedBinding,
                        resourceId,
                        existing?.snapshot,
                    ).second,
                )
            } else {
                ""
            },
        )
        snapshot.validate()
        // The projection check runs only when the remote resource is present. It uses the retained
        // original and the snapshot's schema version.
        val retainedOriginal = loadDavCalendarKeptOriginal(loadedBinding, snapshot, originals)
        resource?.let {
            val projection = prepareDavDeviceCalendarProjection(
                resource = it,
                originals = originals,
                reference = retainedOriginal.reference,
                ownAddresses = participants,
                schemaVersion = snapshot.schemaVersion,
            )
            validateDavCalendarCapabilities(loadedBinding, inventory.calendar, projection)
        }
        // Checking once here means a proposal is returned only if nothing has moved since the
        // reads above. The closure repeats the same check later.
        prepareCheck(id, loadedBinding, identity, remote, generation, inventory)
        return DavCalendarPresenceProposal(
            binding = loadedBinding,
            snapshot = snapshot,
            native = inventory,
            remote = remote,
        ) { prepareCheck(id, loadedBinding, identity, remote, generation, inventory) }
    }

    // Compares every input prepare relied on with a fresh read and throws a specific exception for
    // each kind of change.
    private suspend fun prepareCheck(
        id: String,
        binding: DavDeviceBinding,
        identity: DavDeviceCalendarIdentity,
        remote: DavDeviceCalendarSourceInventory,
        generation: Long,
        inventory: DavDeviceCalendarInventory,
    ) {
        // Reading the binding at both the start and the end brackets the remote and native reads
        // between them.
        if (bindings.get(id) != binding) throw DavDeviceBindingChanged()
        identity.revalidate()
        remote.revalidate()
        val fresh = source.identity(id, generation, principalReader)
        // A changed principal is a source change. Revision differences below are reported as write
        // precondition changes instead.
        if (fresh.principal != identity.principal) throw DavDeviceCalendarSourceChanged()
        if (source.inventory(id, generation).revision != remote.revision) {
            throw DavDeviceCalendarWritePreconditionChanged()
        }
        if (contents.inventory(binding).revision != inventory.revision) {
            throw DavDeviceCalendarWritePreconditionChanged()
        }
        fresh.revalidate()
        if (bindings.get(id) != binding) throw DavDeviceBindingChanged()
    }

    /** Durably accepts the current local resource as this DAV-to-device baseline. */
    suspend fun stage(proposal: DavCalendarPresenceProposal): DavDeviceBinding {
        // The proposal is revalidated before anything is written durably.
        proposal.revalidate()
        return DavDeviceCalendarKeptRequests(
            bindings,
            deviceKey,
            originals,
        ).stagePresence(proposal.binding, proposal.snapshot, proposal.native)
    }

    /** Confirms an already staged keep, or stages one and confirms it. */
    suspend fun confirm(
        proposal: DavCalendarPresenceProposal,
        transactions: DavDeviceCalendarNativeTransactions =
            defaultDavDeviceCalendarNativeTransactions(),
    ): DavDeviceBinding {
        // An existing keep for this resource is confirmed directly. Otherwise one is staged first
        // and the confirmation looks it up by id.
        if (proposal.binding.calendarKeeps.any {
                it.snapshot.resourceId == proposal.snapshot.resourceId
            }
        ) {
            return DavDeviceCalendarKeptNative(
                bindings,
                deviceKey,
                source,
                originals,
                contents,
                transactions,
            ).confirmAccepted(proposal)
        }
        val staged = stage(proposal)
        // single throws unless staging left exactly one keep for this resource.
        val request =
            staged.calendarKeeps.single { it.snapshot.resourceId == proposal.snapshot.resourceId }
        return DavDeviceCalendarKeepConfirmation(
            bindings = bindings,
            deviceKey = deviceKey,
            source = source,
            originals = originals,
            contents = contents,
            writer = DavDeviceCalendarKeepWriterAdapter(originals, transactions),
        ).confirm(staged.id, request.id)
    }

    /** Restores the remote resource on the device, confirming a keep first when none is staged. */
    suspend fun restoreRemote(
        proposal: DavCalendarPresenceProposal,
        transactions: DavDeviceCalendarNativeTransactions =
            defaultDavDeviceCalendarNativeTransactions(),
    ): DavDeviceBinding {
        // The restore plan is prepared before any keep is confirmed, so an exception here leaves
        // nothing new staged.
        proposal.revalidate()
        prepareDavCalendarRemoteRestorePlan(
            proposal.binding,
            proposal.snapshot,
            proposal.native,
            originals,
        )
        // When a keep already exists, the proposal is used as is. Otherwise a keep is confirmed
        // and the proposal is rebuilt from the binding that confirm returned.
        val action = if (proposal.binding.calendarKeeps.any {
                it.snapshot.resourceId == proposal.snapshot.resourceId
            }
        ) {
            proposal
        } else {
            val retained = confirm(proposal, transactions)
            val keep = retained.calendarKeeps.single {
                it.snapshot.resourceId == proposal.snapshot.resourceId
            }
            // prepare itself rejects an earlier keep that is not CONFIRMED, and this makes that
            // precondition explicit first.
            require(keep.state == DavDeviceOperationState.CONFIRMED)
            val resigned = prepare(retained.id, retained.generation, proposal.snapshot.resourceId)
            // The re-prepared proposal must show the same original, remote
            // version and review content as the one the user accepted.
            if (resigned.snapshot.remoteOriginal != proposal.snapshot.remoteOriginal ||
                resigned.snapshot.remoteVersion != proposal.snapshot.remoteVersion ||
                reviewContent(resigned.snapshot) != reviewContent(proposal.snapshot)
            ) {
                throw DavDeviceCalendarWritePreconditionChanged()
            }
            resigned
        }
        // The same native path as confirm runs, but with restoreRemote set so the remote resource
        // is written back to the device.
        return DavDeviceCalendarKeptNative(
            bindings,
            deviceKey,
            source,
            originals,
            contents,
            transactions,
        ).confirmAccepted(action, restoreRemote = true)
    }
}
