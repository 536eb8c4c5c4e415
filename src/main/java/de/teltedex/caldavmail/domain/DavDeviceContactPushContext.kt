/*
 * Records the device contact state for a push: either a live contact with its baseline, or a
 * deleted tombstone with fixed digests. encode validates before writing four fields, and decode
 * validates after parsing, so only consistent contexts round-trip. live builds a context from a
 * projection, and deleted builds one from an inventory row flagged deleted. The two matches
 * overloads check whether the current device state still equals what was recorded: a projection
 * for live contexts, an inventory for deleted ones.
 */
package de.teltedex.caldavmail.domain

/**
 * Device contact state recorded for a push; a live contact carries its baseline,
 * a deleted one carries none.
 */
data class DavDeviceContactPushContext(
    val candidate: DavDeviceContactCandidate,
    val deleted: Boolean,
    val baseline: DavDeviceContactBaseline?,
) {
    fun validate() {
        // The candidate must come back unchanged from its own encode/decode round trip.
        require(DavDeviceContactCandidate.decode(candidate.encode()) == candidate)
        if (deleted) {
            require(baseline == null)
            // These are the exact values that deleted() builds: the fixed digest for text and
            // opaque, and no photo or postal digests.
            require(
                candidate.textDigest == deletedDigest &&
                    candidate.photoDigest.isEmpty() &&
                    candidate.opaqueDigest == deletedDigest &&
                    candidate.postalDigests.isEmpty(),
            )
        } else {
            requireNotNull(baseline).validate()
            // The baseline must describe this same candidate; requireNotNull above allows the
            // non-null access here.
            require(baseline.candidate == candidate)
        }
    }

    /**
     * A deleted context never matches a projection.
     */
    fun matches(current: DavDeviceContactProjection): Boolean =
        !deleted && candidate == current.candidate()

    fun matches(inventory: DavDeviceContactInventory): Boolean {
        // This matches only deleted contexts for the same binding.
        if (!deleted || inventory.bindingId != candidate.bindingId) return false
        // Zero or duplicate rows with this id make singleOrNull return null, so the result is
        // false.
        val row = inventory.rawContacts.singleOrNull { it.id == candidate.rawId } ?: return false
        // The row must still be flagged deleted, and its native revision must not have changed
        // since the context was recorded.
        return row.long("deleted") == 1L &&
            davDeviceContactNativeRevision(inventory, candidate.rawId) == candidate.nativeRevision
    }

    fun encode(): String {
        validate()
        return CollectionFields.encode(
            "dav-contact-push-context-v1",
            if (deleted) "deleted" else "live",
            candidate.encode(),
            baseline?.encode().orEmpty(),
        )
    }

    companion object {
        fun live(projection: DavDeviceContactProjection): DavDeviceContactPushContext {
            val baseline = DavDeviceContactBaseline.capture(projection)
            return DavDeviceContactPushContext(
                candidate = baseline.candidate,
                deleted = false,
                baseline = baseline,
            )
        }

        fun deleted(
            binding: DavDeviceBinding,
            inventory: DavDeviceContactInventory,
            rawId: Long,
        ): DavDeviceContactPushContext {
            binding.validate()
            require(
                binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
                    inventory.bindingId == binding.id,
            )
            // This throws if rawId is absent from the inventory or appears more than once.
            val row = inventory.rawContacts.single { it.id == rawId }
            require(row.long("deleted") == 1L)
            return DavDeviceContactPushContext(
                candidate = DavDeviceContactCandidate(
                    bindingId = binding.id,
                    rawId = rawId,
                    nativeRevision = davDeviceContactNativeRevision(inventory, rawId),
                    textDigest = deletedDigest,
                    photoDigest = "",
                    opaqueDigest = deletedDigest,
                    postalDigests = emptyMap(),
                ),
                deleted = true,
                baseline = null,
            )
        }

        /**
         * The digest is recomputed on each access from a fixed tag, so every tombstone carries the
         * same value.
         */
        private val deletedDigest: String
            get() = calendarOriginalDigest("dav-contact-deleted-hidden-data-v1".encodeToByteArray())

        fun decode(raw: String): DavDeviceContactPushContext {
            val fields = CollectionFields.decode(raw)
            require(
                fields.size == 4 &&
                    fields[0] == "dav-contact-push-context-v1" &&
                    fields[1] in setOf("live", "deleted"),
            )
            val candidate = DavDeviceContactCandidate.decode(fields[2])
            val deleted = fields[1] == "deleted"
            // An empty fourth field means no baseline, and validate then requires this to hold
            // exactly when the context is deleted.
            val baseline = if (fields[3].isEmpty()) null else DavDeviceContactBaseline.decode(fields[3])
            return DavDeviceContactPushContext(candidate, deleted, baseline).also(DavDeviceContactPushContext::validate)
        }
    }
}
