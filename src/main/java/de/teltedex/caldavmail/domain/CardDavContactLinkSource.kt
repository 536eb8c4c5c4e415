/*
 * Adapts one CardDAV address book to the DeviceAddressBook interface, so its contacts can be read
 * and written as a linked transfer source. contacts() takes a snapshot of the book's confirmed
 * transfer contacts, and card() answers only from that snapshot, so contacts() must run first.
 * Linked writes and creates save through the repository, refresh the book through the gateway,
 * then reread the confirmed contacts. SIM updates and plain saves always throw
 * ContactSourceUnavailable.
 */
package de.teltedex.caldavmail.domain

class CardDavContactLinkSource(
    private val repository: AddressBookRepository,
    private val book: AddressBook,
    private val gateway: AddressBookGateway = defaultAddressBookGateway(),
) : DeviceAddressBook {
    /**
     * requireNotNull fails construction with IllegalArgumentException when the book has no source
     * connection.
     */
    private val connection = requireNotNull(book.source)
    val source =
        DeviceContactSource("carddav", book.name)
    /**
     * One key per book, e.g. a book with id 7 gives "carddav:7".
     */
    val deviceKey = "carddav:${book.id}"
    override suspend fun linkDeviceKey() = deviceKey
    override fun hasLinkedReadPermission() = true
    override fun hasLinkedWritePermission() = connection.writable
    override suspend fun requestPermission() = true
    override suspend fun requestTransferWritePermission() = connection.writable
    override suspend fun writableSources() =
        if (isLinkedSourceAvailable(source)) listOf(source) else emptyList()

    // Only usable while the book still exists unchanged and is not synchronized.
    override suspend fun isLinkedSourceAvailable(source: DeviceContactSource) =
        source.key == this.source.key &&
            repository.books().any {
                it.id == book.id &&
                    it.source == connection &&
                    !it.synchronized &&
                    !it.syncOnSignIn
            }
    /**
     * Empty until contacts() runs and replaced on each call.
     */
    private var snapshot = emptyMap<String, VCardDocument>()
    override suspend fun contacts(search: String): List<DeviceAddressContact> {
        snapshot = repository.confirmedTransferContacts(book.id)
        // Fails with IllegalStateException if any stored contact of the book is missing from the
        // confirmed set.
        val confirmed = repository.contacts(book.id).all { it.id in snapshot }
        check(confirmed) { "contacts.migration_source_changed" }
        return snapshot.map { (id, card) -> entry(id, card) }
    }
    override suspend fun card(contact: DeviceAddressContact) =
        snapshot[contact.lookupKey] ?: throw ContactSourceUnavailable()
    override suspend fun updateSimContact(contact: DeviceAddressContact, name: String, phone: String) =
        throw ContactSourceUnavailable()
    override suspend fun saveContact(
        contact: DeviceAddressContact?,
        source: DeviceContactSource,
        before: VCardDocument?,
        card: VCardDocument,
    ) = throw ContactSourceUnavailable()

    override suspend fun writeLinkedContact(
        contact: DeviceAddressContact,
        source: DeviceContactSource,
        before: VCardDocument,
        card: VCardDocument,
    ): VCardDocument? {
        if (!isLinkedSourceAvailable(source)) return null
        // Keeps the uid of `before`, so the edit replaces the same card rather than adding a new
        // one.
        val id = repository.save(book, contact.lookupKey, card.withUid(before.uid), before).id
        repository.refresh(book, gateway)
        // Null when the refreshed confirmed set lacks the saved id.
        return repository.confirmedTransferContacts(book.id)[id]
    }

    override suspend fun createLinkedContact(
        source: DeviceContactSource,
        card: VCardDocument,
    ): Pair<DeviceAddressContact, VCardDocument>? {
        if (!isLinkedSourceAvailable(source)) return null
        val current = repository.contacts(book.id)
        // A card whose uid already exists in the book is not created again and yields null.
        if (current.any { it.card.uid == card.uid }) return null
        val id = repository.save(book, null, card, null).id
        repository.refresh(book, gateway)
        val stored = repository.confirmedTransferContacts(book.id)[id] ?: return null
        return entry(id, stored) to stored
    }
    private fun entry(id: String, card: VCardDocument) = DeviceAddressContact(
        lookupKey = id,
        name = card.displayName,
        sources = setOf(source),
        writable = connection.writable,
    )
}
