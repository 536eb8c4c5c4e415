package de.teltedex.caldavmail.domain

/**
 * A device collection identified by device, kind, account and collection id,
 * encodable to and decodable from a single string.
 */
data class DavDeviceSource(
    val deviceKey: String,
    val kind: DavDeviceKind,
    val accountKey: String,
    val collectionId: String,
) {
    /**
     * Kind is stored by enum name, so renaming a DavDeviceKind constant breaks decoding of already
     * encoded strings.
     */
    fun encode(): String = CollectionFields.encode(deviceKey, kind.name, accountKey, collectionId)

    companion object {
        fun decode(raw: String): DavDeviceSource {
            val f = CollectionFields.decode(raw)
            require(f.size == 4)
            // valueOf throws on an unknown kind name, and validate rejects blank keys.
            return DavDeviceSource(f[0], DavDeviceKind.valueOf(f[1]), f[2], f[3]).also { it.validate() }
        }
    }

    fun validate() {
        require(deviceKey.isNotBlank() && accountKey.isNotBlank() && collectionId.isNotBlank())
    }
}
