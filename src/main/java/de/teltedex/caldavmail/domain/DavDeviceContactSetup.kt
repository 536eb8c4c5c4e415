/*
 * Binds a device contact source to one local address book and round-trips that binding through a
 * versioned CollectionFields string. Both encode and decode run validate, so only the "local"
 * scope, a non-blank bookId and a single-line username of at most 1024 characters survive. matches
 * requires equal scope, book id and username, and equal cardDavCollectionIdentity values for the
 * book's source URL and the device source's collectionId.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactSetup(
    val repositoryScope: String,
    val bookId: String,
    val username: String
) {
    fun validate() {
        require(
            repositoryScope == "local" &&
                bookId.isNotBlank() &&
                username.length <= 1024 &&
                username.none { it == '\r' || it == '\n' }
        )
    }

    fun encode(): String {
        validate()
        return CollectionFields.encode(
            "dav-contact-setup-v1",
            repositoryScope,
            bookId,
            username
        )
    }

    fun matches(
        source: DavDeviceSource,
        scope: String,
        book: AddressBook
    ): Boolean {
        if (
            repositoryScope != scope ||
            bookId != book.id
        ) return false
        // A book without a source never matches.
        val bookSource = book.source ?: return false
        return bookSource.username == username &&
            cardDavCollectionIdentity(
                bookSource.url
            ) == cardDavCollectionIdentity(
                source.collectionId
            )
    }

    companion object {
        fun decode(raw: String): DavDeviceContactSetup {
            val f = CollectionFields.decode(raw)
            require(
                f.size == 4 &&
                    f[0] ==
                    "dav-contact-setup-v1"
            )
            return DavDeviceContactSetup(
                f[1],
                f[2],
                f[3]
            ).also { it.validate() }
        }
    }
}
