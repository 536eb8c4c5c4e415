/*
 * Ties a contact in a book to a source contact through a link, and round-trips that tie through an
 * eight-field versioned payload. The key's prefix tells a pending creation ("create:") and a
 * selection ("select:") apart from a confirmed mapping. These states decide whether the mapping
 * blocks creating a contact.
 */
package de.teltedex.caldavmail.domain

data class ContactSourceMapping(
    val bookId: String,
    val linkId: String,
    val sourceContactKey: String,
    val contactId: String,
    val sourceRevision: String,
    val contactRevision: String,
    val included: Boolean = true,
) {
    val pendingCreation get() = sourceContactKey.startsWith("create:")
    val selection get() = sourceContactKey.startsWith("select:")
    val confirmed get() = !pendingCreation && !selection
    /**
     * Because && binds tighter than ||, a confirmed mapping always blocks, a pending creation
     * blocks only while included, and a selection blocks only when excluded.
     */
    val blocksCreation get() = confirmed || pendingCreation && included || selection && !included

    val id get() = importedVCardUid(
        CollectionFields.encode("contact.source-mapping", linkId, sourceContactKey),
    ).removePrefix("urn:uuid:")

    fun encode() = CollectionFields.encode(
        "contact-source-mapping-v1", bookId, linkId, sourceContactKey, contactId,
        sourceRevision, contactRevision, included.toString(),
    )

    companion object {
        fun unassignedSelection(link: ContactSourceLink, contactId: String, included: Boolean) =
            ContactSourceMapping(
                link.bookId, link.id, "select:$contactId", contactId, "unassigned", "unassigned", included,
            )

        fun decode(payload: String): ContactSourceMapping {
            val f = CollectionFields.decode(payload)
            // Fields 1 to 6 must be non-blank, and field 7 must be exactly "true" or "false", or
            // toBooleanStrict throws.
            require(f.size == 8 && f[0] == "contact-source-mapping-v1" && f.subList(1, 7).all(String::isNotBlank))
            return ContactSourceMapping(f[1], f[2], f[3], f[4], f[5], f[6], f[7].toBooleanStrict())
        }
    }
}
