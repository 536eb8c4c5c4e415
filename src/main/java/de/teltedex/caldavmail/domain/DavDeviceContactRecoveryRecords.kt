/*
 * Holds the optional contact, resource and conflict records of one contact recovery, decodes views
 * of the first two and hashes all three into a single digest.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactRecoveryRecords(
    val contact: CollectionRecord?,
    val resource: CollectionRecord?,
    val conflict: CollectionRecord?,
) {
    /**
     * Returns the third decoded field of the contact payload, and throws when the payload has
     * fewer than three fields.
     */
    val contactRaw: String? get() = contact?.payload?.let { CollectionFields.decode(it)[2] }
    /**
     * Builds a CardDavContact from the first three decoded resource fields in order, and is null
     * only when there is no resource record.
     */
    val resourceCard: CardDavContact? get() = resource?.payload?.let { CollectionFields.decode(it).let { f -> CardDavContact(f[0], f[1], f[2]) } }

    /**
     * A missing record becomes an empty field at its fixed position, so the digest still shows
     * which record is absent; dirty state and the conflict's revision are not included.
     */
    fun digest(): String = calendarOriginalDigest(
        CollectionFields.encode(
            *listOf(contact, resource, conflict).map { record ->
                record?.let {
                    CollectionFields.encode(
                        it.type,
                        it.id,
                        it.payload,
                        it.version.toString(),
                        it.revision.toString(),
                        it.deleted.toString(),
                        it.enabled.toString(),
                        it.conflict?.payload.orEmpty(),
                    )
                }.orEmpty()
            }.toTypedArray()
        ).encodeToByteArray()
    )
}
