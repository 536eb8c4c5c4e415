/*
 * Abandons a pending calendar direction change that never took effect. It checks the binding's
 * operation and decoded payload, and confirms the device calendar still holds the previous marker.
 * It then marks the operation suspended, increments the revision, clears the pending direction and
 * stores the result through bindings.replace.
 */
package de.teltedex.caldavmail.domain

internal suspend fun DavDeviceCalendarDirectionController.abortUnstartedDirection(
    id: String,
    generation: Long,
): DavDeviceBinding {
    val binding = switching(id, generation)
    val operation = operation(binding)
    // Only an operation that never applied its change can be abandoned; any other state fails
    // here.
    require(
        operation.state in
            setOf(DavDeviceOperationState.PREPARED, DavDeviceOperationState.NOT_APPLIED)
    )
    val payload = DavDeviceCalendarDirectionPayload.decode(operation.payloadReference)
    // The payload must be a forward change, with no rollback, matching this binding's source,
    // direction and pending direction.
    require(payload.rollbackOf.isEmpty() && payload.source == binding.source &&
        payload.previous == binding.direction && payload.target == binding.pendingDirection)
    owner(binding)
    val current = configuration.read(binding, checkNotNull(binding.provider))
    // A changed setup or a cal_sync3 value other than the previous marker means the calendar was
    // altered, so the abort is refused.
    if (!current.matches(binding, payload.setup) ||
        !current.values.containsKey("cal_sync3") ||
        current.values["cal_sync3"] != payload.previousMarker
    ) {
        throw DavDeviceCalendarDirectionReviewChanged()
    }
    val suspended = operation.copy(state = DavDeviceOperationState.SUSPENDED)
    val revision = binding.revision + 1L
    val phase = davCalendarDirectionCompletionPhase(suspended)
    val operations = binding.operations.map {
        if (it.id == operation.id) suspended else it
    }
    // Mappings are sorted by entity key, so their order does not change the digest.
    val digest = calendarOriginalDigest(
        CollectionFields.encode(
            "dav-direction-aborted-v1",
            binding.source.encode(),
            *binding.mappings.sortedBy { it.entityKey }.map { it.encode() }.toTypedArray(),
        ).encodeToByteArray(),
    )
    val updated = binding.copy(
        phase = phase,
        revision = revision,
        pendingDirection = null,
        inventoryRevision = digest,
        operations = operations,
        errorKey = "",
    )
    val confirmed = updated.copy(
        calendarKeeps = davCalendarKeepsAfterDirection(binding, updated),
    )
    return bindings.replace(binding, confirmed)
}
