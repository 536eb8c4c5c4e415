/*
 * Turns a device contact's binding id, raw id, revision and content digests into one versioned
 * field string with CollectionFields, and parses such a string back into a candidate. encode nests
 * the postal digest map inside the outer fields as a single flat key/value list. decode unpacks
 * that nested list, then validates the finished value and throws IllegalArgumentException on any
 * mismatch.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactCandidate(
    val bindingId: String,
    val rawId: Long,
    val nativeRevision: String,
    val textDigest: String,
    val photoDigest: String,
    val opaqueDigest: String,
    val postalDigests: Map<Long, String>
) {
    /**
     * Postal entries are sorted by id so the output does not depend on map order, e.g. {7:"b",
     * 3:"a"} becomes "3","a","7","b".
     */
    fun encode(): String {
        return CollectionFields.encode(
            "dav-contact-candidate-v1",
            bindingId,
            rawId.toString(),
            nativeRevision,
            textDigest,
            photoDigest,
            opaqueDigest,
            CollectionFields.encode(
                *postalDigests.entries
                    .sortedBy { it.key }
                    .flatMap { listOf(it.key.toString(), it.value) }
                    .toTypedArray()
            )
        )
    }

    companion object {
        fun decode(raw: String): DavDeviceContactCandidate {
            val f = CollectionFields.decode(raw)
            require(f.size == 8 && f[0] == "dav-contact-candidate-v1" && f[1].isNotBlank())
            val pairs = CollectionFields.decode(f[7])
            // An odd count would leave a key without a value.
            require(pairs.size % 2 == 0)
            val entries = pairs.chunked(2).map { it[0].toLong() to it[1] }
            // Duplicate ids are rejected because toMap would silently keep only the last value.
            require(entries.map(Pair<Long, String>::first).distinct().size == entries.size)
            return DavDeviceContactCandidate(
                f[1],
                f[2].toLong(),
                f[3],
                f[4],
                f[5],
                f[6],
                entries.toMap()
            ).also { value ->
                val digest = Regex("[0-9a-f]{64}")
                // photoDigest may be empty, while the other three digests and every postal hash
                // must be 64 lowercase hex characters, and rawId and all postal ids must be
                // positive.
                require(
                    value.rawId > 0 &&
                        listOf(value.nativeRevision, value.textDigest, value.opaqueDigest)
                            .all(digest::matches) &&
                        (value.photoDigest.isEmpty() || digest.matches(value.photoDigest)) &&
                        value.postalDigests.all { (id, hash) -> id > 0 && digest.matches(hash) }
                )
            }
        }
    }
}
