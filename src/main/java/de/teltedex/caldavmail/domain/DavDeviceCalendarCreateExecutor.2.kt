/*
 * Runs a device calendar push that creates one resource in a CalDAV collection. execute checks the
 * operation and its decoded payload, then the remote principal and collection rights. It then
 * confirms that the local inventory and captured frames still match the planned state and
 * validates the projection before calling create, whose callback checks the inventory revision
 * again. inspect reads back an existing resource instead, and both paths end in observed, which
 * compares the readback with the stored original and publishes it. Changes detected before the
 * write give NotApplied with a reason key, while broken preconditions throw through require.
 */
package de.teltedex.caldavmail.domain

internal class DavDeviceCalendarCreateExecutor(
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents,
    private val remote: suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote
) : DavDeviceExecutor {

    /**
     * Accepts only a DISPATCHING PUSH_CREATE with an empty expected remote version that is held in
     * the binding and comes from a user change, a recreation or a reconnect create. Any other
     * operation makes require throw, so both execute and inspect stop before touching the remote.
     */
    private fun payload(binding: DavDeviceBinding, operation: DavDeviceOperation): DavDeviceCalendarCreatePayload {
        require(
            operation.kind == DavDeviceOperationKind.PUSH_CREATE &&
                (
                    operation.origin == DavDeviceOperationOrigin.USER_CHANGE ||
                        davCalendarRecreationOperation(binding, operation) ||
                        davCalendarReconnectCreateOperation(binding, operation)
                ) &&
                operation.state == DavDeviceOperationState.DISPATCHING &&
                operation in binding.operations &&
                operation.expectedRemoteVersion.isEmpty()
        )
        val payload = DavDeviceCalendarCreatePayload.decode(operation.payloadReference)
        // The payload must target the binding's source, carry no result yet, have a resource id
        // that maps to the operation's entity key, and pass the mapping permission check.
        require(
            payload.source == binding.source &&
                payload.result == null &&
                operation.entityKey == davCalendarResourceKey(payload.resourceId) &&
                davCalendarCreateMappingPermitted(binding, operation, payload)
        )
        return payload
    }

    /**
     * The principal URL must match exactly, but participant addresses are compared
     * case-insensitively as sets, so order and duplicates are ignored; for example [A@x, a@x]
     * equals [a@x].
     */
    private fun samePrincipal(
        payload: DavDeviceCalendarCreatePayload,
        identity: CalendarPrincipalIdentity
    ): Boolean = payload.principalUrl == identity.principalUrl &&
        payload.participantAddresses.map(String::lowercase).toSet() ==
        identity.mailboxAddresses.map(String::lowercase).toSet()

    override suspend fun execute(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation
    ): DavDeviceReceipt {
        val payload = payload(binding, operation)
        val session = remote(binding, operation)
        val identity = session.principal()
        // Rights are compared with true, so a null for either flag counts as missing.
        if (!samePrincipal(payload, identity) ||
            identity.collectionIsCalendar != true ||
            identity.collectionWritable != true
        ) return DavDeviceReceipt.NotApplied("device.calendar.push_rights")
        val inventory = contents.inventory(binding)
        // Both the provider revision and the encoded calendar must still equal the values recorded
        // when the operation was planned.
        if (inventory.revision != operation.expectedProviderVersion ||
            inventory.calendar.encode() != payload.calendarSignature
        ) return DavDeviceReceipt.NotApplied("device.calendar.version_changed")
        // Recreation and plain creates capture frames in different ways, but both use the planned
        // frame ids, so the result compares key by key with the stored frames.
        val currentFrames = if (payload.recreation == null) captureDavCalendarCreateFrames(
            inventory = inventory,
            ids = payload.nativeFrames.keys
        ) else captureDavCalendarRecreationFrames(inventory, payload.nativeFrames.keys)
        if (currentFrames != payload.nativeFrames) {
            return DavDeviceReceipt.NotApplied("device.calendar.version_changed")
        }
        val original = originals.load(payload.proposed)
        val projected = projectDavDeviceCalendarDocument(original, payload.participantAddresses)
        // Validation runs before any remote write, and an unsupported projection becomes a
        // NotApplied whose key ends with the error's code.
        try {
            if (payload.recreation == null) davCalendarCreateComponentRows(
                binding = binding,
                p = payload,
                projected = projected,
                calendar = inventory.calendar
            ) else {
                validateDavCalendarRecreationRecipe(
                    binding = binding,
                    operation = operation,
                    p = payload,
                    inventory = inventory,
                    originals = originals
                )
            }
        } catch (error: DavDeviceCalendarProjectionUnsupported) {
            return DavDeviceReceipt.NotApplied("device.calendar.projection.${error.code}")
        }
        val create = try {
            // The stored original text is sent, not the projection computed above.
            session.create(
                resourceId = payload.resourceId,
                proposal = original.text,
                context = payload.proposed.interpretationTimeZone
            ) {
                // Rejects the push if the device calendar changed since the operation was planned.
                val changed = contents.inventory(binding)
                if (changed.revision != operation.expectedProviderVersion) {
                    throw DavDeviceCalendarPushRejected("device.calendar.version_changed")
                }
            }
        } catch (error: DavDeviceCalendarPushRejected) {
            return DavDeviceReceipt.NotApplied(error.reasonKey)
        } catch (_: CalendarMailImportChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.remote_changed")
        }
        // Past this point the resource has been created, so a readback that differs from the
        // original throws instead of returning NotApplied.
        return observed(payload, create)
            ?: error("device.calendar.push_readback_changed")
    }

    override suspend fun inspect(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation
    ): DavDeviceReceipt? {
        val payload = payload(binding, operation)
        val session = remote(binding, operation)
        // Returns null, meaning no receipt yet, when the principal differs or the resource cannot
        // be read.
        if (!samePrincipal(payload, session.principal())) return null
        val observed = session.readOrNull(
            resourceId = payload.resourceId,
            context = payload.proposed.interpretationTimeZone
        ) ?: return null
        return observed(payload, observed)
    }

    private suspend fun observed(
        payload: DavDeviceCalendarCreatePayload,
        received: CalDavResource
    ): DavDeviceReceipt? {
        validateDavDeviceCalendarResource(received)
        // The received href and the planned resource id must resolve to the same member of the
        // source collection.
        require(
            davDeviceCalendarMemberIdentity(payload.source.collectionId, received.href) ==
                davDeviceCalendarMemberIdentity(payload.source.collectionId, payload.resourceId)
        )
        val original = originals.load(payload.proposed)
        if (!davCalendarOriginalReadbackMatches(original, received.icalendar, payload.participantAddresses)) {
            return null
        }
        // Only a matching readback is published, and the receipt pairs the resource id with the
        // published reference and the server etag.
        val published = originals.publish(received.icalendar, payload.proposed)
        return DavDeviceReceipt.CalendarResourceCreated(
            payload.resourceId,
            published.reference,
            received.etag
        )
    }
}
