/*
 * Links one entity to its remote resource and provider record with version strings and a baseline
 * projection, and round-trips it through one string via CollectionFields; decode expects the seven
 * fields encode writes, in order.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceMapping(
    val entityKey: String,
    val resourceId: String,
    val providerId: String,
    val remoteVersion: String,
    val providerVersion: String,
    val baselineProjection: String,
    val original: CalendarOriginalReference? = null,
) {
    /**
     * A missing original is written as an empty seventh field, so the count stays seven.
     */
    fun encode(): String = CollectionFields.encode(
        entityKey,
        resourceId,
        providerId,
        remoteVersion,
        providerVersion,
        baselineProjection,
        original?.encode().orEmpty(),
    )

    companion object {
        fun decode(raw: String): DavDeviceMapping {
            val fields = CollectionFields.decode(raw)
            require(fields.size == 7)
            // Throws IllegalArgumentException when the key or either id is blank; versions and
            // projection may be empty.
            require(fields[0].isNotBlank() && fields[1].isNotBlank() && fields[2].isNotBlank())
            return DavDeviceMapping(
                entityKey = fields[0],
                resourceId = fields[1],
                providerId = fields[2],
                remoteVersion = fields[3],
                providerVersion = fields[4],
                baselineProjection = fields[5],
                // An empty last field means no original reference was stored.
                original = fields[6].takeIf { it.isNotEmpty() }?.let(CalendarOriginalReference::decode),
            )
        }
    }
}
