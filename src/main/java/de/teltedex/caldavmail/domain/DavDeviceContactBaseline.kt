/*
 * Keeps a restorable snapshot of a device contact and rebuilds a vCard from it for merging.
 * Capture and decode build a baseline, and encode writes it to a single delimited record.
 * Projection regenerates a text-only card, which both merge methods pass as the common base to
 * mergeDavDeviceContactProjection. Capture, decode, encode, both merges and textProjection each
 * run validate first.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactBaseline(
    val candidate: DavDeviceContactCandidate,
    val nativeUid: String,
    val name: String,
    val fields: List<VCardProperty>,
    val postals: List<DavDeviceContactPostal>,
) {
    // Rebuilds the text vCard for this baseline from its stored identity and fields.
    internal fun projection(): DavDeviceContactProjection {
        // Header and value are written verbatim as one content line, so a CR or LF would split it.
        // Each header must start with its name, as "TEL;TYPE=cell" for name "TEL". Names the
        // builder writes itself, and PHOTO, are refused.
        require(
            nativeUid.isNotBlank() &&
                nativeUid.none { it == '\r' || it == '\n' } &&
                name.isNotBlank() &&
                fields.none { it.name in setOf("BEGIN", "END", "VERSION", "UID", "FN", "PHOTO") } &&
                fields.all { property ->
                    property.header.none { it == '\r' || it == '\n' } &&
                        property.value.none { it == '\r' || it == '\n' } &&
                        property.header.substringBefore(';') == property.name
                },
        )
        return DavDeviceContactProjection(
            candidate.bindingId,
            candidate.rawId,
            candidate.nativeRevision,
            VCardDocument(
                buildString {
                    append("BEGIN:VCARD\r\nVERSION:4.0\r\nUID:")
                    append(nativeUid)
                    append("\r\nFN:")
                    // Only the display name is escaped; field headers and values go out exactly as
                    // stored.
                    append(VCardDocument.escape(name))
                    append("\r\n")
                    fields.forEach { append(it.header).append(':').append(it.value).append("\r\n") }
                    append("END:VCARD\r\n")
                },
            ).validate().also {
                // The rebuilt card must also give a non-null linkedDeviceFields(), or the
                // projection is rejected.
                require(it.linkedDeviceFields() != null)
            },
            null,
            postals,
            candidate.opaqueDigest,
        )
    }

    fun validate() {
        // Encoding and then decoding the candidate must give back an equal candidate.
        require(DavDeviceContactCandidate.decode(candidate.encode()) == candidate)
        val restored = projection().candidate()
        // The rebuilt projection has no photo, so its photo digest is set back to the stored one
        // before comparing. Every other candidate field must match.
        require(restored.copy(photoDigest = candidate.photoDigest) == candidate)
    }

    fun encode(): String {
        validate()
        // Fields and postals are nested as encoded lists in a six-part record. Postals carry a
        // "null" or "text" marker because orEmpty() writes the same empty string for null and for
        // empty text.
        val encoded = CollectionFields.encode(
            "dav-contact-native-baseline-v1",
            candidate.encode(),
            nativeUid,
            name,
            CollectionFields.encode(
                *fields.map { CollectionFields.encode(it.name, it.header, it.value) }.toTypedArray(),
            ),
            CollectionFields.encode(
                *postals.map { postal ->
                    CollectionFields.encode(
                        postal.rowId.toString(),
                        postal.ordinal.toString(),
                        if (postal.formatted == null) "null" else "text",
                        postal.formatted.orEmpty(),
                    )
                }.toTypedArray(),
            ),
        )
        // Records over 32,000,000 characters are refused, and decode applies the same limit.
        require(encoded.length <= MaximumRecordCharacters)
        return encoded
    }

    fun mergeInto(source: VCardDocument, current: DavDeviceContactProjection): VCardDocument? {
        validate()
        // The photo counts as changed when the current candidate's digest differs from the
        // captured one.
        return mergeDavDeviceContactProjection(
            source,
            projection(),
            current,
            current.candidate().photoDigest != candidate.photoDigest,
        )
    }

    /**
     * Merges against another baseline. When the photo digest changed, the given
     * image must match the current digest and is carried into the current projection.
     */
    internal fun mergeFromMetadata(
        source: VCardDocument,
        current: DavDeviceContactBaseline,
        image: String?,
    ): VCardDocument? {
        validate()
        current.validate()
        val photoChanged = candidate.photoDigest != current.candidate.photoDigest
        if (photoChanged) {
            // A null image is compared as the empty string, so it passes only when the current
            // digest is empty. Otherwise the image bytes must hash to the current digest.
            require(
                (image?.let { calendarOriginalDigest(it.encodeToByteArray()) } ?: "") ==
                    current.candidate.photoDigest,
            )
        }
        // The current side gets the image only when the digest changed. Otherwise its photo is
        // null, like the base's.
        val currentProjection = current.projection().copy(
            photo = if (photoChanged) image else null,
        )
        return mergeDavDeviceContactProjection(
            source,
            projection(),
            currentProjection,
            photoChanged,
        )
    }

    /**
     * Text-only vCard rebuilt from this baseline.
     */
    internal fun textProjection(): VCardDocument {
        validate()
        return projection().card
    }

    companion object {
        private const val MaximumRecordCharacters = 32_000_000

        private val ExcludedProperties =
            setOf("BEGIN", "END", "VERSION", "UID", "FN")

        /**
         * The card needs exactly one VERSION, with value 4.0, and exactly one UID and FN. These
         * and BEGIN/END are left out of fields because projection writes them.
         */
        fun capture(value: DavDeviceContactProjection): DavDeviceContactBaseline {
            require(
                value.card.values("VERSION") == listOf("4.0") &&
                    value.card.values("UID").size == 1 &&
                    value.card.values("FN").size == 1,
            )
            return DavDeviceContactBaseline(
                value.candidate(),
                value.card.uid,
                value.card.displayName,
                value.card.properties.filterNot { it.name in ExcludedProperties },
                value.postals.toList(),
            ).also(DavDeviceContactBaseline::validate)
        }

        fun decode(raw: String): DavDeviceContactBaseline {
            require(raw.length <= MaximumRecordCharacters)
            val fields = CollectionFields.decode(raw)
            // The record must hold the tag plus five parts, in encode's order.
            require(
                fields.size == 6 &&
                    fields[0] == "dav-contact-native-baseline-v1",
            )
            return DavDeviceContactBaseline(
                DavDeviceContactCandidate.decode(fields[1]),
                fields[2],
                fields[3],
                CollectionFields.decode(fields[4]).map {
                    // Each field must decode to exactly name, header and value.
                    CollectionFields.decode(it).let { property ->
                        require(property.size == 3)
                        VCardProperty(property[0], property[1], property[2])
                    }
                },
                CollectionFields.decode(fields[5]).map { postal ->
                    CollectionFields.decode(postal).let { values ->
                        require(
                            values.size == 4 &&
                                values[2] in setOf("null", "text") &&
                                !(values[2] == "null" && values[3].isNotEmpty()),
                        )
                        // A "null" marker with non-empty text was refused above, so each postal
                        // decodes from one form only.
                        DavDeviceContactPostal(
                            values[0].toLong(),
                            values[1].toInt(),
                            if (values[2] == "text") values[3] else null,
                        )
                    }
                },
            ).also(DavDeviceContactBaseline::validate)
        }
    }
}
