package de.teltedex.caldavmail.domain

interface DeviceAddressBook {
    suspend fun contacts(search: String): List<DeviceAddressContact>
    /**
     * The default passes the result of an empty search through deviceTransferEntries with this
     * source's key.
     */
    suspend fun linkedSourceContacts(source: DeviceContactSource): List<DeviceAddressContact> = deviceTransferEntries(contacts(""), source.key)
    suspend fun card(contact: DeviceAddressContact): VCardDocument
    suspend fun linkedCard(contact: DeviceAddressContact): VCardDocument = card(contact)
    suspend fun writableSources(): List<DeviceContactSource>
    suspend fun managementSources(): List<DeviceContactSource> = writableSources()
    /**
     * By default this throws ContactSourceUnavailable, as do deleteBookContacts and
     * addMailContact.
     */
    suspend fun reviewBookContactDeletion(source: DeviceContactSource): DeviceContactBookDeletionReview = throw ContactSourceUnavailable()
    suspend fun deleteBookContacts(review: DeviceContactBookDeletionReview): Unit = throw ContactSourceUnavailable()
    /**
     * A source counts as available only when a writable source matches both its key and its SIM
     * flag and allows linking. A source with the same key but the other SIM flag does not count.
     */
    suspend fun isLinkedSourceAvailable(source: DeviceContactSource): Boolean = writableSources().any { it.key == source.key && it.isSim == source.isSim && it.canLink }
    /** Writes [card] over [contact] as it read [before]; with both null, [card] is a new contact of [source]. */
    suspend fun saveContact(contact: DeviceAddressContact?, source: DeviceContactSource, before: VCardDocument?, card: VCardDocument)
    suspend fun updateSimContact(contact: DeviceAddressContact, name: String, phone: String)
    suspend fun writeLinkedContact(contact: DeviceAddressContact, source: DeviceContactSource, before: VCardDocument, card: VCardDocument): VCardDocument? = null
    suspend fun createLinkedContact(source: DeviceContactSource, card: VCardDocument): Pair<DeviceAddressContact, VCardDocument>? = null
    suspend fun addMailContact(source: DeviceContactSource, name: String, email: String): Boolean = throw ContactSourceUnavailable()
    suspend fun linkDeviceKey(): String? = null
    suspend fun requestPermission(): Boolean
    /** Asks for the read access linked sources, exports and the book choices need. */
    suspend fun requestLinkedReadPermission(): Boolean = requestPermission()
    /** The cards of one source, as a .vcf export writes them. */
    suspend fun cards(source: DeviceContactSource): List<VCardDocument> = linkedSourceContacts(source).map { linkedCard(it) }
    fun hasLinkedReadPermission(): Boolean = false
    fun hasLinkedWritePermission(): Boolean = false
    suspend fun requestTransferWritePermission(): Boolean = false
    /**
     * The default builds a snapshot only when canMoveFromSim permits it. Null means the contact
     * cannot be moved.
     */
    suspend fun prepareContactMove(contact: DeviceAddressContact): DeviceContactMoveSnapshot? = if (contact.canMoveFromSim()) DeviceContactMoveSnapshot(card(contact)) else null
    suspend fun createTransferContact(source: DeviceContactSource, card: VCardDocument): VCardDocument? = null
    suspend fun removeTransferredContact(contact: DeviceAddressContact, snapshot: DeviceContactMoveSnapshot): Boolean = false
    /**
     * A migration checks every contact against its move snapshot before it detaches the source's
     * link, so a contact changed since the snapshot stops it while nothing is detached or deleted.
     */
    suspend fun prepareContactRemoval(contact: DeviceAddressContact, snapshot: DeviceContactMoveSnapshot): Unit =
        check(prepareContactMove(contact) == snapshot) { "contacts.migration_source_changed" }
    /** Deletes a contact whose removal was prepared; by default a source removes nothing. */
    suspend fun deleteContact(contact: DeviceAddressContact): Boolean = false
}
