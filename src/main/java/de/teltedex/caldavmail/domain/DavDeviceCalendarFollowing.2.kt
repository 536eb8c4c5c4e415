/*
 * Moves one device calendar resource toward its DAV collection as a tracked following operation.
 * start checks the binding, the local split and the remote resource, then has the transport
 * prepare an operation and hands it to resume. resume re-reads the binding on each pass and
 * decodes the operation payload's phase. It then either returns a result or calls the transport or
 * the native claim once, so the stored operation moves on. All progress lives in the bindings
 * store, so resume can be called again later for the same operationId.
 */
package de.teltedex.caldavmail.domain

/**
 * principalReader defaults to readDefaultDavCalendarPrincipal and is passed to source.identity in
 * start.
 */
internal class DavDeviceCalendarFollowing(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents,
    native: DavDeviceCalendarNativeTransactions,
    remoteFactory: (suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote?)? = null,
    private val principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
        ::readDefaultDavCalendarPrincipal,
) {
    val transport = DavDeviceCalendarFollowingTransport(
        bindings = bindings,
        device = device,
        originals = originals,
        contents = contents,
        remoteFactory = { binding, operation ->
            // Falls back to the source reader when no factory is given or it yields no remote.
            remoteFactory?.invoke(binding, operation) ?: source.remote(binding.id, operation)
        },
    )
    /**
     * Used only by resume, which acknowledges UPDATED, CLAIMING and CLAIM_REJECTED operations
     * through it.
     */
    private val claim = DavDeviceCalendarFollowingNative(
        bindings = bindings,
        device = device,
        originals = originals,
        contents = contents,
        native = native,
    )

    suspend fun start(
        id: String,
        generation: Long,
        resourceId: String,
        keepRequestId: String = "",
    ): DavCalendarFollowingResult? {
        // Any mismatch throws: a missing binding, another device's binding, a different generation
        // or a non-ACTIVE phase.
        val binding = requireNotNull(bindings.get(id))
        require(
            binding.source.deviceKey == device &&
                binding.generation == generation &&
                binding.phase == DavDevicePhase.ACTIVE,
        )
        // Null tells the caller no following applies, either for this direction or because no
        // split graph is observed below.
        if (binding.direction == DavDeviceDirection.DAV_TO_DEVICE) return null
        val contents = contents.inventory(binding)
        // An empty keepRequestId means no keep. A non-empty one must match exactly one
        // calendarKeeps entry, or single throws.
        val keep = keepRequestId.takeIf(String::isNotEmpty)?.let { key ->
            binding.calendarKeeps.single { it.id == key }
        }
        // The kept path and the reviewed local path both feed the same null check, and a null
        // graph ends start with null.
        val graph = (
            if (keep != null) {
                observeDavCalendarKeptFollowingSplit(binding, keep, contents)
            } else {
                // accepted maps each reviewed local event's entity key to its baseline event.
                val local = reviewDavDeviceCalendarLocalResource(
                    binding = binding,
                    resourceId = resourceId,
                    inventory = contents,
                    originals = originals,
                )
                observeDavCalendarFollowingSplit(
                    binding = binding,
                    resourceId = resourceId,
                    accepted = local.events.associate {
                        it.mapping.entityKey to it.baseline.event
                    },
                    inventory = contents,
                )
            }
            ) ?: return null
        // Identity is read before the remote inventory, so missing push rights for the binding's
        // direction stop start before any remote lookup.
        val prepared = source.identity(id, generation, principalReader)
        if (!prepared.permits(binding.direction)) {
            return DavCalendarFollowingResult.Pending("device.calendar.push_rights")
        }
        val inventory = source.inventory(id, generation)
        // Hrefs are compared through davDeviceCalendarMemberIdentity rather than as raw strings.
        // The match must be unique, or the remote is treated as changed.
        val resource = inventory.resources.singleOrNull {
            davDeviceCalendarMemberIdentity(binding.source.collectionId, it.href) ==
                davDeviceCalendarMemberIdentity(binding.source.collectionId, resourceId)
        }
            ?.copy(resourceId)
            ?: return DavCalendarFollowingResult.Pending("device.calendar.remote_changed")
        // With a keep, the stored remote original is reused when its text equals the fetched
        // icalendar, and republished otherwise. Without a keep, server stays null after the checks
        // below.
        val server = if (keep != null) {
            val original = keep.snapshot.remoteOriginal
            val current = originals.load(original)
            DavCalendarFollowingServerOriginal(
                resource,
                if (current.text == resource.icalendar) original
                else originals.publish(resource.icalendar, original).reference,
            )
        } else {
            // The confirmed source must exist, or requireNotNull throws.
            val source = requireNotNull(davCalendarConfirmedSource(binding, resourceId))
            // Both ETag and original content must still agree with the confirmed source. Otherwise
            // the result is pending as remote_changed rather than overwriting a newer server copy.
            if (
                calendarMailEtagIdentity(source.remoteVersion) !=
                calendarMailEtagIdentity(resource.etag)
            ) {
                return DavCalendarFollowingResult.Pending("device.calendar.remote_changed")
            }
            val current = originals.load(source.original)
            if (!davCalendarOriginalEquivalent(current.text, resource.icalendar)) {
                return DavCalendarFollowingResult.Pending("device.calendar.remote_changed")
            }
            null
        }
        // Both reads are revalidated after every check and just before prepare, so the prepared
        // operation rests on the identity and inventory just inspected.
        prepared.revalidate()
        inventory.revalidate()
        // One token is shared by the creation resource id and the request token.
        val destinationToken = newCalendarRecordId()
        // Unsupported projections or original updates become pending reasons that carry the
        // exception code, such as device.calendar.projection.<code>.
        val operationId = try {
            transport.prepare(
                bindingId = id,
                resourceId = resourceId,
                destinationId = davCalendarCreationResourceId(
                    binding.source.collectionId,
                    destinationToken,
                ),
                requestToken = "morga-device-$destinationToken",
                editRevisionMillis = davCalendarEditRevisionMillis(),
                principal = prepared.principal,
                keepRequestId = keepRequestId,
                serverOriginal = server,
            )
        } catch (exception: DavDeviceCalendarProjectionUnsupported) {
            return DavCalendarFollowingResult.Pending("device.calendar.projection.${exception.code}")
        } catch (exception: DavDeviceCalendarOriginalUpdateUnsupported) {
            return DavCalendarFollowingResult.Pending("device.calendar.original_update.${exception.code}")
        }
        // start hands straight over to resume, so one call can drive a new operation several
        // steps.
        return resume(id, operationId)
    }

    suspend fun resume(
        id: String,
        operationId: String,
    ): DavCalendarFollowingResult {
        // Each pass moves the operation on by one step; after eight passes the outcome stays unknown.
        repeat(8) {
            // Re-read on each pass because transport and claim calls persist the operation's new
            // phase to the bindings store.
            val current = requireNotNull(bindings.get(id))
            require(current.source.deviceKey == device)
            val operation = current.operations.single { it.id == operationId }
            val payload = DavCalendarFollowingPayload.decode(operation.payloadReference)
            when (payload.phase) {
                DavCalendarFollowingPhase.CLAIMED -> {
                    return DavCalendarFollowingResult.Completed(operationId)
                }
                DavCalendarFollowingPhase.REJECTED,
                DavCalendarFollowingPhase.COMPENSATED,
                -> {
                    return DavCalendarFollowingResult.NotApplied(
                        payload.reason,
                        operationId,
                    )
                }
                // A READY operation that is SUSPENDED is reported as not applied and is never
                // advanced.
                DavCalendarFollowingPhase.READY -> {
                    if (operation.state == DavDeviceOperationState.SUSPENDED) {
                        return DavCalendarFollowingResult.NotApplied(
                            "device.calendar.source_changed",
                            operationId,
                        )
                    }
                    transport.advance(id, operationId)
                }
                DavCalendarFollowingPhase.CREATING,
                DavCalendarFollowingPhase.UPDATING,
                DavCalendarFollowingPhase.COMPENSATING,
                -> {
                    // inspect returns the phase it finds. If the phase has not changed, the remote
                    // result cannot be told yet.
                    if (transport.inspect(id, operationId) == payload.phase) {
                        return DavCalendarFollowingResult.Pending("device.calendar.unknown_outcome", operationId)
                    }
                }
                DavCalendarFollowingPhase.CREATED -> {
                    // An operation keeps advancing only while its binding is ACTIVE, still at the
                    // operation's generation and not DAV_TO_DEVICE. In every other case it is
                    // abandoned.
                    val continuing = current.phase == DavDevicePhase.ACTIVE &&
                        current.generation == operation.generation &&
                        current.direction != DavDeviceDirection.DAV_TO_DEVICE
                    val advanced = if (continuing) {
                        transport.advance(id, operationId)
                    } else {
                        transport.abandonUnstarted(id, operationId)
                    }
                    // Compensation is pending only when advancing fails to change the phase. After
                    // abandoning, the loop re-reads and handles whatever phase results.
                    if (continuing && advanced == payload.phase) {
                        return DavCalendarFollowingResult.Pending(
                            "device.calendar.following_compensation_pending",
                            operationId,
                        )
                    }
                }
                DavCalendarFollowingPhase.UPDATE_REJECTED -> {
                    // An UPDATE_REJECTED phase that survives advance means compensation has not
                    // finished yet.
                    transport.advance(id, operationId)
                        .takeIf { it == payload.phase }
                        ?.let {
                            return DavCalendarFollowingResult.Pending(
                                "device.calendar.following_compensation_pending",
                                operationId,
                            )
                        }
                }
                DavCalendarFollowingPhase.UPDATED,
                DavCalendarFollowingPhase.CLAIMING,
                DavCalendarFollowingPhase.CLAIM_REJECTED,
                -> {
                    // When acknowledge returns false, the operation is re-read so the pending
                    // reason reflects its newest stored state.
                    if (!claim.acknowledge(id, operationId)) {
                        val updated = requireNotNull(bindings.get(id))
                            .operations.single { it.id == operationId }
                        return DavCalendarFollowingResult.Pending(
                            davCalendarFollowingPendingReason(updated),
                            operationId,
                        )
                    }
                }
            }
        }
        // Reached only when none of the eight passes returned, for example when every step kept
        // changing the phase.
        return DavCalendarFollowingResult.Pending("device.calendar.unknown_outcome", operationId)
    }
}
