package de.teltedex.caldavmail.domain

/**
 * Checks that decide whether an initial seed operation matches a binding and whether the
 * local calendar is coherent before the seed is accepted, plus the helper that builds a
 * blocked result.
 */
class DavDeviceCalendarSeed {
    /**
     * With sameSchema false, the stored payload is re-encoded under the projection's schema
     * version, so only content differences fail the match. Versions compare by ETag identity, not
     * raw text.
     */
    private fun matches(
        operation: DavDeviceOperation,
        binding: DavDeviceBinding,
        projection: DavDeviceCalendarProjection,
        sameSchema: Boolean = true,
    ): Boolean = operation.generation == binding.generation &&
        operation.origin == DavDeviceOperationOrigin.INITIAL_SEED &&
        operation.kind == DavDeviceOperationKind.PULL_UPSERT &&
        (if (sameSchema) operation.payloadReference
        else
            DavDeviceCalendarWritePayload.decode(operation.payloadReference)
                .copy(schemaVersion = projection.schemaVersion)
                .encode()) == DavDeviceCalendarWritePayload.of(binding.source, projection).encode() &&
        calendarMailEtagIdentity(operation.expectedRemoteVersion) ==
        calendarMailEtagIdentity(projection.remoteVersion)

    private fun requireCoherentLocal(
        binding: DavDeviceBinding,
        inventory: DavDeviceCalendarInventory,
    ) {
        // Mapped provider ids must equal the local event ids exactly. Any unmapped local event, or
        // any mapping without an event, blocks the seed. It also guarantees that getValue below
        // finds every mapping.
        require(binding.mappings.map { it.providerId }.toSet() ==
            inventory.events.map { it.id.toString() }.toSet()) {
            "Der Erstimport enthält nicht zugeordnete lokale Termine."
        }
        val events = inventory.events.associateBy { it.id.toString() }
        require(binding.mappings.all { mapping ->
            val event = events.getValue(mapping.providerId)
            event["dirty"] == "0" && event["deleted"] == "0" &&
                mapping.providerVersion ==
                davCalendarEventRevision(inventory, event)
        }) { "Lokale Änderungen verhindern den Abschluss der Erstübernahme." }
    }

    private fun confirmed(
        binding: DavDeviceBinding,
        projection: DavDeviceCalendarProjection,
        inventory: DavDeviceCalendarInventory,
    ): Boolean {
        // Compares mappings by their ETag identity, ordered by entity key.
        fun List<DavDeviceMapping>.confirmedNormalized(): List<DavDeviceMapping> = map { mapping ->
            mapping.copy(
                remoteVersion = calendarMailEtagIdentity(mapping.remoteVersion)
                    ?: error("Required value was null."),
            )
        }.sortedBy { it.entityKey }
        // The latest matching confirmed operation wins. If there is none, the seed is unconfirmed.
        val operation = binding.operations.lastOrNull {
            it.state == DavDeviceOperationState.CONFIRMED &&
                matches(it, binding, projection)
        } ?: return false
        // Replays the confirmed write as if it were still dispatching to re-observe its result.
        val sealedBinding = binding.copy(operations = binding.operations.map {
            if (it.id == operation.id) operation.copy(state = DavDeviceOperationState.DISPATCHING) else it
        })
        // Setting the expected remote version lets the observation treat the write as already
        // landed.
        val confirmation = projection.copy(remoteVersion = operation.expectedRemoteVersion)
        val observation = observeDavDeviceCalendarWrite(
            sealedBinding,
            operation.copy(state = DavDeviceOperationState.DISPATCHING),
            confirmation,
            inventory,
        ) ?: return false
        // Only mappings of this resource are compared. A null ETag identity throws instead of
        // comparing equal.
        return observation.mappings.confirmedNormalized() ==
            binding.mappings.filter { it.resourceId == projection.resourceId }.confirmedNormalized()
    }

    /**
     * For example, "x" becomes "device.calendar.seed.x".
     */
    private fun blocked(reason: String): DavDeviceCalendarSeedResult.Blocked =
        DavDeviceCalendarSeedResult.Blocked("device.calendar.seed.$reason")

    companion object
}
