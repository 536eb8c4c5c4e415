/*
 * Carries a contact acknowledgement as a versioned five-field record, checked on both encode and
 * decode.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactAckPayload(
    val mode: DavDeviceContactAckMode,
    val parentId: String,
    val mappingDigest: String,
    val before: DavDeviceContactPushContext
) {
    fun encode(): String {
        before.validate()
        // Rejects a blank parent id or a digest that is not exactly 64 lowercase hex characters.
        require(parentId.isNotBlank() && mappingDigest.matches(Regex("[0-9a-f]{64}")))
        return CollectionFields.encode(
            "dav-contact-native-ack-v1", mode.name, parentId, mappingDigest,
            before.encode()
        )
    }

    companion object {
        fun decode(raw: String): DavDeviceContactAckPayload {
            val f = CollectionFields.decode(raw)
            require(f.size == 5 && f[0] == "dav-contact-native-ack-v1")
            return DavDeviceContactAckPayload(
                DavDeviceContactAckMode.valueOf(f[1]), f[2], f[3],
                DavDeviceContactPushContext.decode(f[4])
            ).also { it.encode() }
        }
    }
}
