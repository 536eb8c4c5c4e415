package de.teltedex.caldavmail.domain

class DavDeviceCalendarCreate(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents,
    private var recreationTransactions: DavDeviceCalendarNativeTransactions? = null,
    private val bridge: DavDeviceBridge = DavDeviceBridge(bindings, device),
    private val executor: DavDeviceCalendarCreateExecutor = DavDeviceCalendarCreateExecutor(),
    private val claim: DavDeviceCalendarCreateClaim = DavDeviceCalendarCreateClaim(
        bindings,
        device,
        source,
        originals,
        contents,
    ),
) {
    private suspend fun acknowledge(id: String, operation: DavDeviceOperation): Boolean {
        // Payloads without a recreation are acknowledged through the claim; recreated ones go
        // through a kept-native path that shares this instance's recreation transactions.
        if (DavDeviceCalendarCreatePayload.decode(operation.payloadReference).recreation == null) {
            return claim.acknowledge(id, operation.id)
        }
        val after = DavDeviceCalendarKeptNative(
            bindings = bindings,
            device = device,
            source = source,
            originals = originals,
            contents = contents,
            recreationTransactions = recreationTransactions,
        ).acknowledgeRecreation(id, operation.id)
        // Success is judged from the binding returned by the acknowledgement, not from a fresh
        // read.
        return davCalendarRecreationAcknowledged(
            after,
            after.operations.single { it.id == operation.id },
        )
    }

    suspend fun recover(id: String, operationId: String): Boolean {
        val binding = current(id)
        // Throws if the id is missing or appears twice.
        val operation = binding.operations.single { it.id == operationId }
        // Any operation kind other than PUSH_CREATE fails with IllegalArgumentException.
        require(operation.kind == DavDeviceOperationKind.PUSH_CREATE)
        // Only a dispatching operation goes through bridge recovery; any other state is checked as
        // stored.
        if (operation.state == DavDeviceOperationState.DISPATCHING &&
            !bridge.recover(id, operation.id, executor)
        ) {
            return false
        }
        // Re-read after the bridge call, because recovery can change the stored state and the
        // earlier operation is stale.
        val recovered = current(id).operations.single { it.id == operation.id }
        if (recovered.state != DavDeviceOperationState.CONFIRMED) return false
        return acknowledge(id, recovered)
    }

    suspend fun resumePrepared(id: String, operationId: String): Boolean {
        bridge.run(id, operationId, executor)
        // The outcome is taken from the re-read state, not from the run call.
        val operation = current(id).operations.single { it.id == operationId }
        if (operation.state != DavDeviceOperationState.CONFIRMED) return false
        return acknowledge(id, operation)
    }

    /** Creates the calendar for the given binding generation without a reviewed proposal. */
    suspend fun create(id: String, generation: Long, masterId: String): Boolean =
        createInternal(id, generation, masterId, proposal = null)

    /** Creates the calendar described by a reviewed retention proposal. */
    suspend fun createReviewed(proposal: DavCalendarUnmappedRetentionProposal): Boolean =
        createInternal(
            proposal.binding.id,
            proposal.binding.generation,
            proposal.payload.masterId,
            proposal,
        )

    companion object
}
