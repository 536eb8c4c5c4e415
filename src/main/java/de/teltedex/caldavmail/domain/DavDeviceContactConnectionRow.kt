/*
 * Holds one persisted contact connection and stores it as a single CollectionFields string of
 * eight fields. encode writes the fields in a fixed order and decode reads them back by position,
 * so the two must change together.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactConnectionRow(
    val entityKey: String,
    val previousMappingDigest: String,
    val mapping: DavDeviceMapping,
    val targetContactId: String,
    val pending: DavDeviceOperation?,
    val previousOperationId: String,
    val originalDigest: String,
    val originalPhotoDigest: String,
) {
    /**
     * A null pending operation is written as an empty field, and decode turns that empty field
     * back into null.
     */
    fun encode(): String = CollectionFields.encode(
        entityKey,
        previousMappingDigest,
        mapping.encode(),
        targetContactId,
        pending?.encode().orEmpty(),
        previousOperationId,
        originalDigest,
        originalPhotoDigest,
    )

    companion object {
        fun decode(raw: String): DavDeviceContactConnectionRow = CollectionFields.decode(raw).let { f ->
            require(f.size == 8)
            DavDeviceContactConnectionRow(
                f[0],
                f[1],
                DavDeviceMapping.decode(f[2]),
                f[3],
                f[4].takeIf(String::isNotEmpty)?.let(DavDeviceOperation::decode),
                f[5],
                f[6],
                f[7],
            )
        }
    }
}
