/*
 * Records the CardDAV collection and label a contact came from, keyed by either bookId or a
 * deviceKey and sourceKey pair. encode writes six tagged fields, and decode checks them before
 * rebuilding the object.
 */
package de.teltedex.caldavmail.domain

data class ContactCardDavOrigin(
    val collection: String,
    val label: String,
    val bookId: String = "",
    val deviceKey: String = "",
    val sourceKey: String = ""
) {
    val id: String
        get() {
            // Built only from the key fields, under a different tag than encode uses, so
            // collection and label never change the id.
            return importedVCardUid(CollectionFields.encode("contact.carddav-origin", bookId, deviceKey, sourceKey))
                .removePrefix("urn:uuid:")
        }

    fun matches(link: ContactSourceLink): Boolean =
        link.belongsTo(deviceKey, sourceKey)

    fun encode(): String =
        CollectionFields.encode("contact-carddav-origin-v1", collection, label, bookId, deviceKey, sourceKey)

    companion object {
        fun decode(payload: String): ContactCardDavOrigin {
            val fields = CollectionFields.decode(payload)
            require(fields.size == 6 && fields[0] == "contact-carddav-origin-v1" && fields[2].isNotBlank())
            require(fields[1] == cardDavCollectionIdentity(fields[1]))
            // Exactly one key form must be present: a bookId with both device keys blank, or both
            // device keys with a blank bookId.
            require(
                if (fields[3].isBlank()) {
                    fields[4].isNotBlank() && fields[5].isNotBlank()
                } else {
                    fields[4].isBlank() && fields[5].isBlank()
                }
            )
            return ContactCardDavOrigin(
                collection = fields[1],
                label = fields[2],
                bookId = fields[3],
                deviceKey = fields[4],
                sourceKey = fields[5]
            )
        }
    }
}
