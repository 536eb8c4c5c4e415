/*
 * Links a contact book to a source on a device and stores it as a versioned payload through
 * CollectionFields. The encode and decode methods round-trip every field except id, which is kept
 * outside the payload.
 */
package de.teltedex.caldavmail.domain

data class ContactSourceLink(
    val id: String,
    val bookId: String,
    val deviceKey: String,
    val sourceKey: String,
    val label: String,
    val bidirectional: Boolean = true,
) {
    /**
     * A link counts as CardDAV only when its device key starts with the carddav: prefix.
     */
    val isCardDav: Boolean get() = deviceKey.startsWith("carddav:")
    fun belongsTo(device: String, source: String): Boolean =
        deviceKey == device && sourceKey == source

    fun encode(): String =
        CollectionFields.encode(
            VERSION,
            bookId,
            deviceKey,
            sourceKey,
            label,
            bidirectional.toString(),
        )

    companion object {
        // Fails with IllegalArgumentException if there are not exactly six fields, if the version
        // tag is wrong, or if the book, device, source or label field is blank.
        fun decode(id: String, payload: String): ContactSourceLink {
            val fields = CollectionFields.decode(payload)
            require(
                fields.size == 6 &&
                    fields[0] == VERSION &&
                    fields.subList(1, 5).all { !it.isBlank() },
            )
            return ContactSourceLink(
                id,
                fields[1],
                fields[2],
                fields[3],
                fields[4],
                fields[5].toBooleanStrict(),
            )
        }

        private const val VERSION = "contact-source-link-v1"
    }
}
