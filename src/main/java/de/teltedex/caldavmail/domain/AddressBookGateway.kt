/*
 * Declares the CardDAV operations a source-backed address book relies on: discovering books,
 * reading contacts, fetching changes since a token, and writing or deleting by href with an
 * optional etag. Implementations must supply discover, read, put and delete, and changes falls
 * back to a full read. readOriginal and both checked writes throw UnsupportedOperationException
 * unless overridden.
 */
package de.teltedex.caldavmail.domain

interface AddressBookGateway {
    suspend fun discover(source: AddressBookSource): List<CardDavBook>
    suspend fun read(source: AddressBookSource): List<CardDavContact>
    suspend fun readOriginal(source: AddressBookSource, href: String): CardDavContact {
        throw UnsupportedOperationException("Original CardDAV read unavailable")
    }
    // Fallback without incremental sync: report a full read with no deletions and no sync token.
    suspend fun changes(source: AddressBookSource, token: String?): CardDavChanges {
        val read = read(source)
        return CardDavChanges(read, emptyList(), "", true)
    }
    suspend fun put(source: AddressBookSource, href: String, etag: String?, vcard: String): CardDavContact
    /**
     * The default never invokes beforeWrite, so a caller relying on that hook needs an
     * implementation that overrides this method.
     */
    suspend fun putChecked(
        source: AddressBookSource,
        href: String,
        etag: String?,
        vcard: String,
        beforeWrite: suspend () -> Unit,
    ): CardDavContact {
        throw UnsupportedOperationException("Guarded CardDAV writes unavailable")
    }
    suspend fun delete(source: AddressBookSource, href: String, etag: String?)
    suspend fun deleteChecked(
        source: AddressBookSource,
        href: String,
        etag: String?,
        beforeWrite: suspend () -> Unit,
    ) {
        throw UnsupportedOperationException("Guarded CardDAV writes unavailable")
    }
}
