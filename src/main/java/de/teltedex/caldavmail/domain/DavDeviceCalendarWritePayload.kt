/*
 * Serializes a calendar write request for a device source into a tagged field string through
 * CollectionFields, and parses it back. encode picks one layout by priority: a pending restore
 * wraps everything else as v9, a review parent as v8, a retained request id as v7, and otherwise
 * it writes a base record, v6 for schema 2 or v2 to v5 for schema 1. Each wrapper encodes a copy
 * with its own field cleared, so the layers nest in a fixed order. decode unwraps the layers
 * recursively and requires that re-encoding reproduces the input exactly.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarWritePayload(
    val source: DavDeviceSource,
    val resourceId: String,
    val original: CalendarOriginalReference,
    val participantAddresses: Set<String>,
    val pushOperationId: String = "",
    val trackingOnly: Boolean = false,
    val createOperationId: String = "",
    val schemaVersion: Int = 2,
    val retainedByRequestId: String = "",
    val reviewParentId: String = "",
    val pendingRestore: DavCalendarPendingImportRestore? = null,
) {
    /**
     * A pending restore needs a review parent on schema 2, so the inner string always takes the v8
     * layout. Output is capped at 32,000,000 characters.
     */
    fun encode(): String = pendingRestore?.let {
        require(reviewParentId.isNotEmpty() && schemaVersion == 2)
        CollectionFields.encode(
            "dav-calendar-write-v9",
            copy(pendingRestore = null).encode(),
            it.encode(),
        ).also { encoded -> require(encoded.length <= 32_000_000) }
    } ?: reviewParentId.takeIf { it.isNotEmpty() }?.let { parent ->
        require(REVIEW_EXISTING_ID.matches(reviewParentId) && schemaVersion == 2 && pushOperationId.isEmpty() &&
            createOperationId.isEmpty() && !trackingOnly && retainedByRequestId.isEmpty())
        // A review parent must be a lowercase hexadecimal 8-4-4-4-12 id and excludes push, create,
        // tracking and retention, so the inner copy always encodes as a plain v6 record.
        CollectionFields.encode(
            "dav-calendar-write-v8",
            copy(reviewParentId = "").encode(),
            parent,
        ).also { require(it.length <= 32_000_000) }
    } ?: if (retainedByRequestId.isNotEmpty()) {
        // Retention needs a push id and no create id or tracking flag, so the inner copy encodes
        // as v6 or, for schema 1, as v3.
        require(pushOperationId.isNotEmpty() && !trackingOnly && createOperationId.isEmpty() &&
            REVIEW_EXISTING_ID.matches(retainedByRequestId))
        CollectionFields.encode("dav-calendar-write-v7", copy(retainedByRequestId = "").encode(), retainedByRequestId)
    } else {
        source.validate()
        require(source.kind == DavDeviceKind.CALENDAR)
        // Tracking forbids both operation ids, and push and create ids exclude each other, so at
        // most one of the three markers is set.
        require(!trackingOnly || pushOperationId.isEmpty() && createOperationId.isEmpty())
        require(createOperationId.isEmpty() || pushOperationId.isEmpty())
        require(schemaVersion in 1..2)
        // Schema 2 always writes eight fields, keeping empty ids and the flag as "1" or "0".
        // Addresses are sorted so that equal sets encode identically.
        if (schemaVersion == 2) CollectionFields.encode(
            "dav-calendar-write-v6",
            source.encode(),
            resourceId,
            original.encode(),
            CollectionFields.encode(*participantAddresses.sorted().toTypedArray()),
            pushOperationId,
            if (trackingOnly) "1" else "0",
            createOperationId,
        ) else CollectionFields.encode(
            *listOf(
                when {
                    // Schema 1 puts the marker into the tag instead. For example, create id "c1"
                    // gives v5 with six fields ending in "c1", tracking gives v4 with five fields,
                    // no marker gives v2 with five, and a push id gives v3 with six.
                    createOperationId.isNotEmpty() -> "dav-calendar-write-v5"
                    trackingOnly -> "dav-calendar-write-v4"
                    pushOperationId.isEmpty() -> "dav-calendar-write-v2"
                    else -> "dav-calendar-write-v3"
                },
                source.encode(),
                resourceId,
                original.encode(),
                CollectionFields.encode(*participantAddresses.sorted().toTypedArray()),
            ).let {
                when {
                    createOperationId.isNotEmpty() -> it + createOperationId
                    pushOperationId.isEmpty() -> it
                    else -> it + pushOperationId
                }
            }.toTypedArray(),
        )
    }

    companion object {
        fun of(
            source: DavDeviceSource,
            projection: DavDeviceCalendarProjection,
        ): DavDeviceCalendarWritePayload = DavDeviceCalendarWritePayload(
            source = source,
            resourceId = projection.resourceId,
            original = projection.original,
            participantAddresses = projection.participantAddresses,
            schemaVersion = projection.schemaVersion,
        )

        fun decode(value: String): DavDeviceCalendarWritePayload {
            val fields = CollectionFields.decode(value)
            // The v9 inner payload must not carry a restore of its own. Each branch also
            // re-encodes its result and compares it with the input, which rejects any
            // non-canonical field order or tag.
            if (fields.size == 3 && fields[0] == "dav-calendar-write-v9") return decode(fields[1])
                .also { require(it.pendingRestore == null) }
                .copy(pendingRestore = DavCalendarPendingImportRestore.decode(fields[2]))
                .also { require(it.encode() == value) }
            if (fields.size == 3 && fields[0] == "dav-calendar-write-v8") return decode(fields[1])
                .also { require(it.reviewParentId.isEmpty()) }
                .copy(reviewParentId = fields[2])
                .also { require(it.encode() == value) }
            if (fields.size == 3 && fields[0] == "dav-calendar-write-v7") {
                // Retention is accepted only around a v3 or v6 record, the only layouts encode can
                // place under it.
                require(CollectionFields.decode(fields[1]).firstOrNull() in
                    setOf("dav-calendar-write-v3", "dav-calendar-write-v6"))
                return decode(fields[1]).copy(retainedByRequestId = fields[2]).also { require(it.encode() == value) }
            }
            if (fields.size == 8 && fields[0] == "dav-calendar-write-v6") {
                require(fields[6] == "0" || fields[6] == "1")
                return DavDeviceCalendarWritePayload(
                    DavDeviceSource.decode(fields[1]),
                    fields[2],
                    CalendarOriginalReference.decode(fields[3]),
                    CollectionFields.decode(fields[4]).toSet(),
                    fields[5],
                    fields[6] == "1",
                    fields[7],
                    2,
                ).also { require(it.encode() == value) }
            }
            // Schema-1 tags are tied to field counts. Any other tag or count throws
            // DavDeviceCalendarProjectionUnsupported with "payload_version".
            val tracking = fields.size == 5 && fields[0] == "dav-calendar-write-v4"
            val create = fields.size == 6 && fields[0] == "dav-calendar-write-v5"
            if (!tracking && !create && !(fields.size == 5 && fields[0] == "dav-calendar-write-v2") &&
                !(fields.size == 6 && fields[0] == "dav-calendar-write-v3")
            ) throw DavDeviceCalendarProjectionUnsupported("payload_version")
            // In v5 the sixth field is the create id, and in v3 it is the push id. v2 and v4 have
            // only five fields, so getOrNull leaves the push id empty.
            return DavDeviceCalendarWritePayload(
                DavDeviceSource.decode(fields[1]),
                fields[2],
                CalendarOriginalReference.decode(fields[3]),
                CollectionFields.decode(fields[4]).toSet(),
                if (create) "" else fields.getOrNull(5).orEmpty(),
                tracking,
                if (create) fields[5] else "",
                1,
            ).also { require(it.encode() == value) }
        }

        /**
         * matches() must cover the whole string, so uppercase hexadecimal or surrounding text
         * fails.
         */
        private val REVIEW_EXISTING_ID =
            Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
    }
}
