/*
 * Holds the state of one address-book contact pull and turns it into a tagged field list and back.
 * `encode` first checks how the flags, digests and the optional `before` and `missingNative` parts
 * fit together. It then picks a schema tag from the set values and appends the extra fields that
 * tag carries. `decode` reads the 22-field v6 layout or an older v1–v5 layout by tag and field
 * count, then re-encodes the result so that the same checks apply to parsed input.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactPullReference(
    val source: DavDeviceSource,
    val repositoryScope: String,
    val bookId: String,
    val username: String,
    val contactId: String,
    val href: String,
    val remoteVersion: String,
    val targetDigest: String,
    val previousMappingDigest: String,
    val previousCardDigest: String,
    val before: DavDeviceContactPushContext?,
    val previousPhotoDigest: String = "",
    val sourceCreateOperationId: String = "",
    val reviewedNative: Boolean = false,
    val agreedDeletion: Boolean = false,
    val previousSourceDeleted: Boolean = false,
    val recovery: Boolean = false,
    val noSourceResource: Boolean = false,
    val localDiscard: Boolean = false,
    val storedDeleted: Boolean = false,
    val missingNative: DavDeviceContactMissingNative? = null
) {
    /**
     * Every check uses `require`, so a broken combination throws `IllegalArgumentException` before
     * anything is serialized.
     */
    fun encode(): String {
        source.validate()
        before?.validate()
        // The literal `"deleted"` in `targetDigest` must pair with an empty `remoteVersion`:
        // `"deleted"` with `""` passes, while `"deleted"` with a non-empty version fails, and so
        // does a real digest with `""`.
        require(source.kind == DavDeviceKind.ADDRESS_BOOK && repositoryScope == "local" &&
            bookId.isNotBlank() && contactId.isNotBlank() && href.isNotBlank() &&
            targetDigest.isNotBlank() &&
            (targetDigest == "deleted") == remoteVersion.isEmpty())
        // The return value is discarded; the call only makes `missingNative` run its own checks.
        missingNative?.encode()
        if (missingNative != null) {
            require(before == null && previousMappingDigest.isNotEmpty() &&
                reviewedNative && !agreedDeletion && !noSourceResource)
        }
        // A recovery entry cannot carry a source-create operation or an agreed deletion, and it
        // must be marked as reviewed.
        if (recovery) require(sourceCreateOperationId.isEmpty() && reviewedNative &&
            !agreedDeletion)
        if (recovery) require(!localDiscard ||
            (before == null && targetDigest == "deleted"))
        if (recovery) require(!noSourceResource ||
            (targetDigest == "deleted" && previousMappingDigest.isEmpty()))
        if (recovery && previousMappingDigest.isNotEmpty()) require(
            before != null || missingNative != null
        )
        // Outside recovery, `before` and `previousMappingDigest` must be present or absent
        // together, unless `missingNative` stands in for `before`.
        if (!recovery) require(missingNative != null || (before == null) ==
            previousMappingDigest.isEmpty())
        if (before?.deleted == true) require(reviewedNative || agreedDeletion)
        if (agreedDeletion) require(before?.deleted == true &&
            targetDigest == "deleted" && !reviewedNative)
        if (previousSourceDeleted) require((before != null || missingNative != null) &&
            (reviewedNative || agreedDeletion))
        // A deletion target needs either a prior context or a local discard to justify it.
        if (targetDigest == "deleted") require(before != null || localDiscard)
        if (previousPhotoDigest.isNotEmpty()) {
            // When set, the photo digest must be exactly 64 lowercase hex characters; uppercase
            // letters fail the match.
            require(Regex("[0-9a-f]{64}").matches(previousPhotoDigest))
        }
        if (reviewedNative) require((before != null || recovery || missingNative != null) &&
            (sourceCreateOperationId.isEmpty() || missingNative != null))
        if (sourceCreateOperationId.isNotEmpty()) {
            require(before == null && (missingNative != null ||
                (previousCardDigest == targetDigest && targetDigest != "deleted")))
        }
        // The first matching branch wins. For example, `reviewedNative=true` with no
        // `missingNative`, no `recovery`, no `agreedDeletion`, no `previousSourceDeleted` and a
        // `before` that is not deleted gives v3.
        val schema = when {
            missingNative != null -> "dav-contact-pull-v6"
            recovery -> "dav-contact-pull-v5"
            agreedDeletion || previousSourceDeleted -> "dav-contact-pull-v4"
            before?.deleted == true -> "dav-contact-pull-v4"
            reviewedNative -> "dav-contact-pull-v3"
            sourceCreateOperationId.isEmpty() -> "dav-contact-pull-v1"
            else -> "dav-contact-pull-v2"
        }
        // These 13 base fields lead every schema, and `decode` reads them at indices 0–12.
        val values = mutableListOf(
            schema, source.encode(), repositoryScope, bookId, username, contactId,
            href, remoteVersion, targetDigest, previousMappingDigest,
            previousCardDigest, before?.encode().orEmpty(), previousPhotoDigest
        )
        // The tail decides the total count: v6 adds 9 fields to reach 22, v5 adds 6 to reach 19,
        // v4 adds 3 to reach 16, and v2 adds 1 to reach 14. v1 and v3 stay at 13, which matches
        // the sizes `decode` accepts.
        if (missingNative != null) values += listOf(reviewedNative.toString(),
            agreedDeletion.toString(), previousSourceDeleted.toString(),
            noSourceResource.toString(), localDiscard.toString(),
            storedDeleted.toString(), recovery.toString(), sourceCreateOperationId,
            missingNative.encode())
        else if (recovery) values += listOf(reviewedNative.toString(),
            agreedDeletion.toString(), previousSourceDeleted.toString(),
            noSourceResource.toString(), localDiscard.toString(), storedDeleted.toString())
        else if (schema == "dav-contact-pull-v4") values += listOf(
            reviewedNative.toString(), agreedDeletion.toString(),
            previousSourceDeleted.toString())
        else if (schema == "dav-contact-pull-v3") Unit
        else if (schema == "dav-contact-pull-v2") values += sourceCreateOperationId
        return CollectionFields.encode(*values.toTypedArray())
    }

    companion object {
        fun decode(raw: String): DavDeviceContactPullReference {
            val values = CollectionFields.decode(contactOperationPayload(raw))
            // In the v6 tail the fields are read out of constructor order: index 20 is
            // `sourceCreateOperationId`, 19 is `recovery`, and 21 is `missingNative`. Re-encoding
            // must give back the exact payload, so input that is not in canonical form is
            // rejected.
            if (values.size == 22 &&
                values[0] == "dav-contact-pull-v6") return DavDeviceContactPullReference(
                DavDeviceSource.decode(values[1]), values[2], values[3], values[4],
                values[5], values[6], values[7], values[8], values[9], values[10],
                values[11].ifEmpty { null }?.let(DavDeviceContactPushContext::decode),
                values[12], values[20], values[13].toBooleanStrict(),
                values[14].toBooleanStrict(), values[15].toBooleanStrict(),
                values[19].toBooleanStrict(), values[16].toBooleanStrict(),
                values[17].toBooleanStrict(), values[18].toBooleanStrict(),
                DavDeviceContactMissingNative.decode(values[21])
            ).also { require(it.encode() == contactOperationPayload(raw)) }
            // Older payload versions v1 to v5
            val fields = CollectionFields.decode(contactOperationPayload(raw))
            // Any other pairing of tag and field count fails here, before any field is parsed.
            require((fields.size == 13 && fields[0] in setOf(
                "dav-contact-pull-v1", "dav-contact-pull-v3"
            )) || (fields.size == 14 && fields[0] == "dav-contact-pull-v2") ||
                (fields.size == 16 && fields[0] == "dav-contact-pull-v4") ||
                (fields.size == 19 && fields[0] == "dav-contact-pull-v5"))
            // Older tags fill the newer flags with defaults. `reviewedNative` is read from the
            // payload for v4 and v5, and is otherwise true only for v3. `recovery` is true only
            // for v5, and indices 16–18 exist only in the 19-field v5 layout. The trailing
            // `encode` call re-runs the checks but does not compare the result with the input.
            return DavDeviceContactPullReference(
                DavDeviceSource.decode(fields[1]), fields[2], fields[3], fields[4],
                fields[5], fields[6], fields[7], fields[8], fields[9], fields[10],
                fields[11].ifEmpty { null }?.let(DavDeviceContactPushContext::decode),
                fields[12], if (fields[0] == "dav-contact-pull-v2") fields[13] else "",
                if (fields[0] in setOf("dav-contact-pull-v4", "dav-contact-pull-v5"))
                    fields[13].toBooleanStrict() else fields[0] == "dav-contact-pull-v3",
                if (fields[0] in setOf("dav-contact-pull-v4", "dav-contact-pull-v5"))
                    fields[14].toBooleanStrict() else false,
                if (fields[0] in setOf("dav-contact-pull-v4", "dav-contact-pull-v5"))
                    fields[15].toBooleanStrict() else false,
                fields[0] == "dav-contact-pull-v5",
                fields.getOrNull(16)?.toBooleanStrict() ?: false,
                fields.getOrNull(17)?.toBooleanStrict() ?: false,
                fields.getOrNull(18)?.toBooleanStrict() ?: false
            ).also { it.encode() }
        }
    }
}
