/*
 * Bundles a device contact's binding, raw id, revision, vCard, optional photo and postal rows, and
 * turns them into a candidate made of digests. candidate() runs all its checks before hashing
 * anything, and each failed require throws IllegalArgumentException.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactProjection(
    val bindingId: String,
    val rawId: Long,
    val nativeRevision: String,
    val card: VCardDocument,
    val photo: String?,
    val postals: List<DavDeviceContactPostal>,
    val opaqueDigest: String,
) {
    fun candidate(): DavDeviceContactCandidate {
        require(bindingId.isNotBlank() && rawId > 0 && nativeRevision.isNotBlank() && opaqueDigest.isNotBlank())
        card.validate()
        photo?.let(::validateContactPhoto)
        // Row ids must be distinct because they become the postalDigests keys. For ordinals, a
        // card with two ADR values accepts only ordinals sorting to [0, 1].
        val rowIds = postals.map(DavDeviceContactPostal::rowId)
        require(
            rowIds.distinct().size == postals.size &&
                postals.all { it.rowId > 0 && it.ordinal >= 0 },
        )
        // Postal ordinals must cover every ADR value of the card exactly once.
        require(postals.map(DavDeviceContactPostal::ordinal).sorted() == card.values("ADR").indices.toList())
        // The null/text marker makes a null formatted value digest differently from an empty one.
        val postalDigests = postals.associate { postal ->
            postal.rowId to digest(
                CollectionFields.encode(
                    postal.ordinal.toString(),
                    if (postal.formatted == null) "null" else "text",
                    postal.formatted.orEmpty(),
                ),
            )
        }
        // A missing photo gives an empty photoDigest.
        return DavDeviceContactCandidate(
            bindingId = bindingId,
            rawId = rawId,
            nativeRevision = nativeRevision,
            textDigest = digest(card.raw),
            photoDigest = photo?.let(::digest).orEmpty(),
            opaqueDigest = opaqueDigest,
            postalDigests = postalDigests,
        )
    }
}
