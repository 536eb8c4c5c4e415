/*
 * Wraps a payload with a parent operation's id, state and digest in a tagged five-field record:
 * forOperation builds it from an operation, encode checks and writes it, and decodeOrNull reads it
 * back and checks it again.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactReplacement(
    val parentId: String,
    val previousState: DavDeviceOperationState,
    val parentDigest: String,
    val payload: String,
) {
    fun encode(): String {
        // Only these three parent states are accepted, and the digest must be exactly 64 lowercase
        // hex characters.
        require(parentId.isNotBlank() && previousState in setOf(DavDeviceOperationState.PREPARED, DavDeviceOperationState.NOT_APPLIED, DavDeviceOperationState.SUSPENDED) && parentDigest.matches(Regex("[0-9a-f]{64}")) && payload.isNotBlank())
        // Rejects a payload that is itself a replacement record, so replacements never nest.
        require(CollectionFields.decode(payload).firstOrNull() != "dav-contact-replacement-v1")
        return CollectionFields.encode(
            "dav-contact-replacement-v1",
            parentId,
            previousState.name,
            parentDigest,
            payload,
        )
    }

    companion object {
        fun forOperation(parent: DavDeviceOperation, payload: String) = DavDeviceContactReplacement(
            parentId = parent.id,
            previousState = parent.state,
            parentDigest = calendarOriginalDigest(parent.encode().encodeToByteArray()),
            payload = payload,
        )

        fun decodeOrNull(raw: String): DavDeviceContactReplacement? {
            // Text that cannot be decoded, or that carries another tag, yields null, but a tagged
            // record of the wrong size or with an unknown state name throws.
            val f = runCatching { CollectionFields.decode(raw) }.getOrNull() ?: return null
            if (f.firstOrNull() != "dav-contact-replacement-v1") return null
            require(f.size == 5)
            // Calling encode applies its checks again, so invalid decoded fields throw instead of
            // being returned.
            return DavDeviceContactReplacement(f[1], DavDeviceOperationState.valueOf(f[2]), f[3], f[4]).also { it.encode() }
        }
    }
}
