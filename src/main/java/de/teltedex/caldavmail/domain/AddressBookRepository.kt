package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Bumped after every change an AddressBookRepository writes, so screens showing books or contacts
 * reload without each one subscribing to every store.
 */
val addressBookRevision: MutableStateFlow<Long> = MutableStateFlow(0L)

/**
 * The address books of one scope ("local", or a cloud user id) and their contacts, kept as
 * records of a CollectionStore so the cloud sync can carry the synchronized ones:
 * - "contact.addressbook" (id = book id): kind ("book-v1" or a publication kind) and name;
 * - "contact.card" (id = contact id): "card-v1", book id, vCard;
 * - "local.contact.source" (id = book id, never synced): the CardDAV connection and its sync
 *   token, for books that mirror a CardDAV collection;
 * - "local.contact.resource" (id = contact id, never synced): href, ETag and vCard as last seen on
 *   the CardDAV server, the baseline the next refresh compares with.
 * Contacts of a CardDAV book are written to the server first and stored only once it confirmed
 * them, so the local copy never claims a state the server does not have.
 */
class AddressBookRepository internal constructor(
    val scope: String,
    internal val store: CollectionStore,
    private val gateway: AddressBookGateway = defaultAddressBookGateway(),
) {
    /** Held while a linked source is imported into a book, so two imports never interleave. */
    val linkedSourceSyncMutex = Mutex()

    // Serialises CardDAV refreshes and writes of this repository, so a refresh never stores a card
    // state a concurrent write has already replaced.
    private val mutex = Mutex()

    suspend fun books(): List<AddressBook> {
        val records = store.snapshot().records
        val sources = records.filter { it.type == "local.contact.source" && !it.deleted }.associateBy { it.id }
        return records.filter { it.type == "contact.addressbook" && !it.deleted }.map { record ->
            val fields = bookFields(record.payload)
            AddressBook(
                id = record.id,
                name = fields[1],
                synchronized = record.enabled,
                source = sources[record.id]?.let { decodeSource(it.payload) },
                readOnlyPublication = fields[0] != "book-v1",
                publicationActive = fields[0] == "book-carddav-publication-v1",
            )
        }
    }

    suspend fun contacts(bookId: String): List<AddressBookContact> =
        store.snapshot().records.filter {
            it.type == "contact.card" && !it.deleted && childBookId(it.type, it.payload) == bookId
        }.map { AddressBookContact(it.id, bookId, VCardDocument(fields(it.payload, 3)[2]), it.conflict != null) }

    /**
     * The contacts mail suggestions and the contact-date calendar draw from: those of the given
     * book ids, or of every book when none are given.
     */
    suspend fun contactsForSuggestions(bookIds: Set<String>? = null): List<AddressBookContact> =
        books().filter { bookIds == null || it.id in bookIds }.flatMap { contacts(it.id) }

    /** Creates a book without a server collection; in a cloud scope it is synchronized. */
    suspend fun createMorgaBook(name: String): AddressBook {
        require(name.isNotBlank()) { "contacts.book_name_missing" }
        val id = newCalendarRecordId()
        store.edit("contact.addressbook", id, CollectionFields.encode("book-v1", name.trim()))
        if (scope != "local") store.enable("contact.addressbook", setOf(id), true)
        changed()
        return books().single { it.id == id }
    }

    /**
     * Deletes the book with exactly the contacts the user confirmed; false when a contact was
     * added or removed meanwhile, so nothing unseen is deleted.
     */
    suspend fun deleteMorgaBook(book: AddressBook, contacts: Collection<String>): Boolean {
        val current = contacts(book.id).map { it.id }.toSet()
        if (current != contacts.toSet() || books().none { it == book }) return false
        store.markDeleted(current.map { "contact.card" to it }.toSet() + ("contact.addressbook" to book.id))
        changed()
        return true
    }

    suspend fun rename(book: AddressBook, name: String): AddressBook {
        require(name.isNotBlank()) { "contacts.book_name_missing" }
        val record = bookRecord(book.id)
        store.edit(record.type, record.id, CollectionFields.encode(bookFields(record.payload)[0], name.trim()))
        changed()
        return book.copy(name = name.trim())
    }

    /** The connected book whose collection is [source]'s URL, if any. */
    suspend fun findCardDavConnection(source: AddressBookSource): AddressBook? =
        books().firstOrNull { it.source != null && sameCollection(it.source.url, source.url) }

    /**
     * Refuses a collection that another book of this repository already mirrors ([existingId] is
     * the book allowed to hold it), so one collection never feeds two books.
     */
    suspend fun checkCardDavConnection(source: AddressBookSource, existingId: String? = null) {
        val existing = findCardDavConnection(source)
        check(existing == null || existing.id == existingId) { "contacts.carddav_already_connected" }
    }

    /**
     * Connects a CardDAV collection as a new book after checking it answers with these credentials;
     * its contacts arrive with the next refresh. [origins] is the cloud repository that records
     * where the book came from; [automatic] marks a connection made on mail-account save, which
     * reuses an existing connection instead of failing.
     */
    suspend fun connectCardDav(
        name: String,
        source: AddressBookSource,
        origins: AddressBookRepository?,
        automatic: Boolean = false,
    ): AddressBook {
        findCardDavConnection(source)?.let { existing ->
            if (automatic) return existing
        }
        checkCardDavConnection(source)
        origins?.checkCardDavConnection(source)
        // The book list answers only with valid credentials, so a wrong password fails here.
        val discovered = gateway.discover(source)
        val collection = discovered.firstOrNull { sameCollection(it.url, source.url) }
        val connected = source.copy(
            writable = source.writable && collection?.writable != false,
            preferredVCardVersion = source.preferredVCardVersion ?: collection?.preferredVCardVersion,
        )
        val id = newCalendarRecordId()
        store.edit("local.contact.source", id, encodeSource(connected, null))
        store.edit("contact.addressbook", id, CollectionFields.encode("book-v1", name.ifBlank { collection?.name ?: source.url }))
        changed()
        return books().single { it.id == id }
    }

    /** Points the book at a changed connection; the next refresh reads the collection anew. */
    suspend fun updateCardDavConnection(book: AddressBook, source: AddressBookSource): AddressBook {
        requireNotNull(book.source) { "contacts.detach_book_changed" }
        checkCardDavConnection(source, book.id)
        gateway.discover(source)
        val sameCollection = sameCollection(book.source.url, source.url)
        store.edit("local.contact.source", book.id, encodeSource(source, if (sameCollection) syncToken(book.id) else null))
        changed()
        return book.copy(source = source)
    }

    suspend fun updateCardDavInterval(book: AddressBook, minutes: Int) {
        val source = requireNotNull(book.source) { "contacts.detach_book_changed" }
        store.edit("local.contact.source", book.id, encodeSource(source.copy(syncIntervalMinutes = normalizeSyncIntervalMinutes(minutes)), syncToken(book.id)))
        changed()
    }

    /**
     * Removes the connection and the book's local copies; the server keeps its contacts. With
     * [contacts] given, false when the book's contacts differ from them.
     */
    suspend fun removeCardDavConnection(book: AddressBook, contacts: List<AddressBookContact>? = null): Boolean {
        val current = contacts(book.id)
        if (contacts != null && contacts != current) return false
        val ids = current.map { it.id }
        store.markDeleted(
            ids.flatMap { listOf("contact.card" to it, "local.contact.resource" to it) }.toSet() +
                setOf("contact.addressbook" to book.id, "local.contact.source" to book.id),
        )
        changed()
        return true
    }

    /**
     * Keeps the book and its contacts but drops the CardDAV connection, so it becomes an ordinary
     * book of this scope.
     */
    suspend fun detachCardDavFromCloud(book: AddressBook): AddressBook {
        check(books().any { it == book } && book.source != null) { "contacts.detach_book_changed" }
        val ids = contacts(book.id).map { "local.contact.resource" to it.id }.toSet()
        store.markDeleted(ids + ("local.contact.source" to book.id))
        changed()
        return books().single { it.id == book.id }
    }

    /**
     * Saves a new ([id] null) or edited contact. In a CardDAV book it goes to the server first,
     * guarded by the ETag last seen, so a card changed elsewhere is never overwritten; [previous]
     * is the card the editor started from and must still be the stored one. [gateway] is the one
     * the server write goes through: the device bridge hands in one that re-checks its claim.
     */
    suspend fun save(book: AddressBook, id: String?, card: VCardDocument, previous: VCardDocument?, gateway: AddressBookGateway = this.gateway): AddressBookContact = mutex.withLock {
        check(book.writable) { "contacts.book_read_only" }
        val valid = card.validate()
        val contactId = id ?: newCalendarRecordId()
        val stored = id?.let { existing -> contacts(book.id).singleOrNull { it.id == existing } }
        if (id != null) {
            checkNotNull(stored) { "contacts.source_conflict_changed" }
            check(previous == null || stored.card == previous) { "contacts.source_conflict_changed" }
        }
        val source = book.source
        val written = if (source != null) {
            val resource = resource(contactId)
            val href = resource?.href ?: resourceHref(source.url, valid.uid.ifBlank { contactId })
            val confirmed = gateway.put(source, href, resource?.etag.orEmpty(), valid.raw)
            store.edit("local.contact.resource", contactId, CollectionFields.encode(confirmed.href, confirmed.etag.orEmpty(), confirmed.vcard))
            VCardDocument(confirmed.vcard)
        } else valid
        store.edit("contact.card", contactId, CollectionFields.encode("card-v1", book.id, written.raw))
        if (book.synchronized) store.enable("contact.card", setOf(contactId), true)
        changed()
        AddressBookContact(contactId, book.id, written)
    }

    /**
     * Deletes the contact, on the server first when the book mirrors a CardDAV collection, through
     * [gateway] as [save] writes.
     */
    suspend fun delete(book: AddressBook, contact: AddressBookContact, gateway: AddressBookGateway = this.gateway) = mutex.withLock {
        check(book.writable) { "contacts.book_read_only" }
        val source = book.source
        if (source != null) {
            resource(contact.id)?.let { gateway.delete(source, it.href, it.etag) }
        }
        store.markDeleted(setOf("contact.card" to contact.id, "local.contact.resource" to contact.id))
        changed()
    }

    /**
     * Reads the CardDAV collection's changes since the stored token (all of it on the first run
     * or when the server answers with a full listing) and applies them to the book.
     */
    suspend fun refresh(book: AddressBook, gateway: AddressBookGateway = this.gateway) = mutex.withLock {
        val source = book.source ?: return@withLock
        val changes = gateway.changes(source, syncToken(book.id))
        val current = books().singleOrNull { it.id == book.id }?.source
        if (current == null || !sameCollection(current.url, source.url)) return@withLock
        val records = store.snapshot().records
        val resources = records.filter { it.type == "local.contact.resource" && !it.deleted }
            .filter { record -> records.any { it.type == "contact.card" && it.id == record.id && !it.deleted && childBookId(it.type, it.payload) == book.id } }
            .associate { fields(it.payload, 3)[0] to it.id }
        val seen = HashSet<String>()
        changes.cards.forEach { card ->
            seen += card.href
            val id = resources[card.href] ?: importedVCardUid(CollectionFields.encode("carddav-contact", book.id, card.href))
            store.edit("local.contact.resource", id, CollectionFields.encode(card.href, card.etag.orEmpty(), card.vcard))
            store.edit("contact.card", id, CollectionFields.encode("card-v1", book.id, card.vcard))
        }
        val removed = if (changes.full) resources.keys - seen else changes.removed.toSet()
        val gone = removed.mapNotNull(resources::get)
        store.markDeleted(gone.flatMap { listOf("contact.card" to it, "local.contact.resource" to it) }.toSet())
        store.edit("local.contact.source", book.id, encodeSource(current, changes.token))
        changed()
    }

    /**
     * A refresh the user asked for: [refresh] with this repository's own gateway, then, when a
     * device binding owns the book, its device copy takes the refreshed cards (and hands the
     * phone's edits on) while the binding still owns the book.
     */
    suspend fun refreshForUser(book: AddressBook) {
        refresh(book)
        if (book.source == null) return
        val owner = davDeviceContactOwner(book.id) ?: return
        synchronizeRefreshedSource({ repository, binding, gateway ->
            DavDeviceContactController(defaultDavDeviceBindings(), binding.source.deviceKey, repository, gateway).synchronize(binding.id)
        }, this, owner, gateway)
    }

    /**
     * Adds a contact for a mail address (the mail reader's add-sender): false when the book already
     * holds a contact with that address, true after saving one under [name], or under the address
     * when the name is blank, as [addMailContactIo] does for a device book.
     */
    suspend fun addMailContact(bookId: String, name: String, email: String): Boolean {
        val address = email.trim()
        require(address.isNotBlank())
        val book = books().single { it.id == bookId }
        if (contacts(bookId).any { contact -> contact.card.values("EMAIL").any { it.trim().equals(address, ignoreCase = true) } }) return false
        save(book, null, VCardDocument.create(name.ifBlank { address }, address, version = book.source.newContactVCardVersion()), null)
        return true
    }

    /** Adds cards to the book, skipping those whose UID it already holds; returns how many were added. */
    suspend fun importCards(bookId: String, cards: List<VCardDocument>): Int =
        importCardFile(bookId, cards).imported

    suspend fun importCardFile(bookId: String, cards: List<VCardDocument>): ContactImportResult {
        val book = books().single { it.id == bookId }
        val present = contacts(bookId).map { it.card }
        var imported = 0
        var duplicates = 0
        var uidConflicts = 0
        val uids = present.map { it.uid }.toMutableSet()
        // Same content means the same properties as often, in any order: a CardDAV server stores
        // a card with its lines reordered and refolded.
        fun content(card: VCardDocument) = VCardPropertyGrouping(card.properties).eachCount()
        cards.forEach { card ->
            when {
                present.any { it.uid == card.uid && content(it) == content(card) } -> duplicates++
                card.uid in uids -> uidConflicts++
                else -> {
                    save(book, null, card, null)
                    uids += card.uid
                    imported++
                }
            }
        }
        return ContactImportResult(imported, duplicates, uidConflicts)
    }

    /** Copies [copy] into [book] only while the store still holds [expected], the state a review was made on. */
    suspend fun copyHeldContact(expected: CollectionSnapshot, book: CollectionRecord, copy: VCardDocument): ContactImportResult {
        check(store.snapshot() == expected) { "Die Fassungen wurden inzwischen geändert. Bitte erneut vergleichen." }
        return importCardFile(book.id, listOf(copy))
    }

    /** A pulled record's plaintext must have its type's fields, as the record sync reads them. */
    fun validateRemote(row: MorgaSyncRecord, plaintext: String) {
        fields(plaintext, if (row.type == "contact.card") 3 else 2)
    }

    /** The book's card records (deleted ones too) and live contacts, read in one snapshot. */
    suspend fun androidPublicationSnapshot(bookId: String): AndroidPublicationSnapshot {
        val records = store.snapshot().records.filter {
            it.type == "contact.card" && it.payload.isNotEmpty() && childBookId(it.type, it.payload) == bookId
        }
        return AndroidPublicationSnapshot(
            records.associateBy { it.id },
            records.filter { !it.deleted }.associate {
                it.id to AddressBookContact(it.id, bookId, VCardDocument(fields(it.payload, 3)[2]), it.conflict != null)
            },
        )
    }

    /** Books holding a contact in conflict; their Android rows are left alone until it is resolved. */
    suspend fun conflictedAndroidPublicationBooks(): Set<String> =
        store.snapshot().records.filter { it.type == "contact.card" && it.conflict != null && it.payload.isNotEmpty() }
            .mapNotNull { childBookId(it.type, it.payload) }.toSet()

    /**
     * Settles a contact the cloud changed while it was also changed here: [useRemote] takes the
     * cloud's version, otherwise this device's stays and is sent again with the next sync.
     */
    suspend fun resolve(conflict: CollectionRecord, useRemote: Boolean) {
        store.resolve(conflict.type, conflict.id, useRemote)
        changed()
    }

    /**
     * Writes an edit made in Android contacts ([card] null: deleted there) if the record is still
     * the one the device row was built from; false otherwise.
     */
    suspend fun applyDeviceContactEdit(bookId: String, record: CollectionRecord, card: VCardDocument?): Boolean {
        val current = store.snapshot().records.singleOrNull { it.type == record.type && it.id == record.id }
        if (current != record || record.deleted || childBookId(record.type, record.payload) != bookId) return false
        val book = books().singleOrNull { it.id == bookId } ?: return false
        if (card == null) delete(book, AddressBookContact(record.id, bookId, VCardDocument(fields(record.payload, 3)[2])))
        else save(book, record.id, card, null)
        return true
    }

    /** The device or CardDAV sources linked to [bookId], or to every book when it is null. */
    suspend fun configuredContactSourceLinks(bookId: String? = null): List<ContactSourceLink> =
        store.snapshot().records.filter { it.type == CONTACT_SOURCE_LINK_TYPE && !it.deleted }
            .map { ContactSourceLink.decode(it.id, it.payload) }
            .filter { bookId == null || it.bookId == bookId }

    /**
     * Links a source to a book; the first reconcile then brings its contacts in. [replacing] is the
     * link the new one takes over from: it goes in the same step, so a source never feeds two books.
     */
    suspend fun createContactSourceLink(
        bookId: String,
        deviceKey: String,
        sourceKey: String,
        label: String,
        bidirectional: Boolean = true,
        replacing: ContactSourceLink? = null,
    ): ContactSourceLink {
        check(books().any { it.id == bookId }) { "contacts.detach_book_changed" }
        replacing?.let { removeContactSourceLink(it) }
        val link = ContactSourceLink(newCalendarRecordId(), bookId, deviceKey, sourceKey, label.trim(), bidirectional)
        store.edit(CONTACT_SOURCE_LINK_TYPE, link.id, link.encode())
        changed()
        return link
    }

    /** Unlinks the source with its mappings (false: it was gone); the contacts it brought stay in the book. */
    suspend fun removeContactSourceLink(link: ContactSourceLink): Boolean {
        if (configuredContactSourceLinks().none { it.id == link.id }) return false
        store.markDeleted(contactSourceMappings(link).map { CONTACT_SOURCE_MAPPING_TYPE to it.id }.toSet() + (CONTACT_SOURCE_LINK_TYPE to link.id))
        changed()
        return true
    }

    /** Changes whether book edits go back to the source; false when the link changed meanwhile. */
    suspend fun setContactSourceBidirectional(link: ContactSourceLink, bidirectional: Boolean): Boolean {
        if (configuredContactSourceLinks().none { it == link }) return false
        store.edit(CONTACT_SOURCE_LINK_TYPE, link.id, link.copy(bidirectional = bidirectional).encode())
        changed()
        return true
    }

    /**
     * Device links whose CardDAV collection is not known yet: before a CardDAV book joins the
     * account they must be classified, or one collection could reach it twice.
     */
    suspend fun unclassifiedContactSourceLinks(): List<ContactSourceLink> =
        configuredContactSourceLinks().filter { !it.isCardDav && contactCardDavOrigin(it.deviceKey, it.sourceKey) == null }

    suspend fun contactSourceMappings(link: ContactSourceLink): List<ContactSourceMapping> =
        store.snapshot().records.filter { it.type == CONTACT_SOURCE_MAPPING_TYPE && !it.deleted }
            .map { ContactSourceMapping.decode(it.payload) }
            .filter { it.linkId == link.id }

    /** Records the revisions a linked contact had on both sides when they last agreed. */
    suspend fun saveContactSourceMapping(mapping: ContactSourceMapping) {
        store.edit(CONTACT_SOURCE_MAPPING_TYPE, mapping.id, mapping.encode())
    }

    /**
     * How a card read back from [link]'s source is known as the one a pending creation ("create:"
     * mapping, its sourceRevision) wrote there, since the source gives it a key and a card of its
     * own: what a device row keeps of it (on a SIM, [sim], the name and one number) and, as a
     * CardDAV book stores the card whole, its UID. Empty when the card cannot be told apart so.
     */
    fun sourceReadbackFingerprints(card: VCardDocument, link: ContactSourceLink, sim: Boolean): Set<String> = buildSet {
        if (link.isCardDav && card.uid.isNotBlank()) {
            add(importedVCardUid(CollectionFields.encode("linked-contact-readback-uid", link.id, card.uid)))
        }
        linkedDeviceFields(card.linkedAndroidTransferCard().androidCopyCard(), sim)?.let { fields ->
            add(importedVCardUid(CollectionFields.encode("linked-contact-readback", link.id, card.displayName, *fields.toTypedArray())))
        }
    }

    /**
     * Confirms the pending creation [claim] with the source card it wrote ([card], under
     * [sourceKey]): the mapping takes the card's key and revision and keeps the contact's, so a
     * book edit made meanwhile still goes to the source. False when the claim or its link changed
     * meanwhile, another mapping holds the key, or the card is not the one the claim wrote.
     */
    suspend fun completeLinkedContactCreation(
        link: ContactSourceLink,
        claim: ContactSourceMapping,
        sourceKey: String,
        card: VCardDocument,
        sim: Boolean,
    ): Boolean {
        if (!claim.pendingCreation || configuredContactSourceLinks().none { it == link && it.id == claim.linkId }) return false
        val mappings = contactSourceMappings(link)
        if (claim !in mappings || mappings.any { it.sourceContactKey == sourceKey }) return false
        if (claim.sourceRevision !in sourceReadbackFingerprints(card, link, sim)) return false
        // The confirmed mapping is stored before the claim goes: a stop in between leaves the
        // contact mapped, never unclaimed (which would create it in the source a second time).
        saveContactSourceMapping(claim.copy(sourceContactKey = sourceKey, sourceRevision = importedVCardUid(card.raw)))
        store.markDeleted(setOf(CONTACT_SOURCE_MAPPING_TYPE to claim.id))
        return true
    }

    /**
     * The book's contacts as its server last confirmed them (all of them in a book without a
     * server): a transfer or migration counts a card as arrived only once it is stored there.
     */
    suspend fun confirmedTransferContacts(bookId: String): Map<String, VCardDocument> {
        val book = books().singleOrNull { it.id == bookId } ?: return emptyMap()
        return contacts(bookId).filter { book.source == null || resource(it.id)?.vcard == it.card.raw }.associate { it.id to it.card }
    }

    suspend fun confirmedTransferCards(bookId: String): List<VCardDocument> = confirmedTransferContacts(bookId).values.toList()

    /** True once an unlinked source is gone from the store, so a migration may clear its contacts. */
    suspend fun contactSourceRemovalConfirmed(link: ContactSourceLink): Boolean =
        configuredContactSourceLinks().none { it.id == link.id }

    /** The stored record of each contact of [bookId], by contact id, as a migration found it. */
    suspend fun transferRecords(bookId: String): Map<String, CollectionRecord> =
        store.snapshot().records.filter { it.type == "contact.card" && !it.deleted && childBookId(it.type, it.payload) == bookId }
            .associateBy { it.id }

    /** Removes a migrated contact from its old book unless it changed since [transferRecords]. */
    suspend fun removeTransferred(book: AddressBook, record: CollectionRecord): Boolean =
        applyDeviceContactEdit(book.id, record, null)

    /** Where a contact of [bookId] is linked: every source of the book with the contact's mappings. */
    suspend fun linkedContactLocations(bookId: String, contactId: String): List<ContactLinkedLocation> {
        val conflicted = contacts(bookId).singleOrNull { it.id == contactId }?.conflict == true
        return configuredContactSourceLinks(bookId).withDisplayLabels().map { (link, label) ->
            ContactLinkedLocation(link, label, contactSourceMappings(link).filter { it.contactId == contactId }, conflicted)
        }
    }

    /**
     * Another book's name when it already links the same source, so the dialog can pause this
     * link instead of feeding one source into two books.
     */
    suspend fun duplicateContactSource(link: ContactSourceLink): String? {
        val other = configuredContactSourceLinks().firstOrNull { it.id != link.id && it.bookId != link.bookId && it.belongsTo(link.deviceKey, link.sourceKey) }
        return other?.let { found -> books().firstOrNull { it.id == found.bookId }?.name ?: found.label }
    }

    /** The CardDAV collections this scope's books were connected from. */
    suspend fun directCardDavOrigins(): List<ContactCardDavOrigin> = store.snapshot().records.directCardDavOrigins()

    /** The CardDAV collection a linked source was found to come from, if it was recorded. */
    suspend fun contactCardDavOrigin(deviceKey: String, sourceKey: String): ContactCardDavOrigin? =
        store.snapshot().records.cardDavOrigins().firstOrNull { it.deviceKey == deviceKey && it.sourceKey == sourceKey }

    /**
     * Records that a device source mirrors the CardDAV collection at [url] (for example an
     * account's own sync app), so the same collection is not synchronized twice. Origins travel
     * with the account's books, hence enabled.
     */
    suspend fun assignContactCardDavOrigin(deviceKey: String, sourceKey: String, label: String, url: String) {
        val origin = ContactCardDavOrigin(cardDavCollectionIdentity(url), label, deviceKey = deviceKey, sourceKey = sourceKey)
        store.edit(CONTACT_CARDDAV_ORIGIN_TYPE, origin.id, origin.encode())
        store.enable(CONTACT_CARDDAV_ORIGIN_TYPE, setOf(origin.id), true)
        changed()
    }

    /**
     * Switches the direct origins this repository holds for [local]'s books (the device's own,
     * removed ones too) on while the book still mirrors a CardDAV collection and off once it no
     * longer does, so a connection removed on this device is not offered here as a known one.
     */
    suspend fun enableManagedBooks(local: AddressBookRepository) {
        val connected = local.books().filter { it.source != null }.map { it.id }.toSet()
        val known = local.store.snapshot().records.filter { it.type == "contact.addressbook" }.map { it.id }.toSet()
        val changing = store.snapshot().records
            .filter { it.type == CONTACT_CARDDAV_ORIGIN_TYPE && !it.deleted && it.payload.isNotEmpty() }
            .filter { ContactCardDavOrigin.decode(it.payload).bookId.let { book -> book in known && it.enabled != (book in connected) } }
        if (changing.isEmpty()) return
        changing.partition { it.enabled }.let { (off, on) ->
            store.enable(CONTACT_CARDDAV_ORIGIN_TYPE, on.map { it.id }.toSet(), true)
            store.enable(CONTACT_CARDDAV_ORIGIN_TYPE, off.map { it.id }.toSet(), false)
        }
        changed()
    }

    /**
     * Records that [book], one of the device's own books, mirrors its CardDAV collection, under
     * the book's name, so the account's other devices offer that collection as already
     * synchronized. Written only when new or changed, so an unchanged origin is not sent again;
     * [confirmedEnabled] marks it for the sync.
     */
    suspend fun registerDirectCardDavOrigin(book: AddressBook, confirmedEnabled: Boolean) {
        val source = requireNotNull(book.source) { "contacts.detach_book_changed" }
        val origin = ContactCardDavOrigin(cardDavCollectionIdentity(source.url), book.name, bookId = book.id)
        val stored = store.snapshot().records.singleOrNull { it.type == CONTACT_CARDDAV_ORIGIN_TYPE && it.id == origin.id }
        if (stored != null && !stored.deleted && stored.payload == origin.encode() && stored.enabled == confirmedEnabled) return
        store.edit(CONTACT_CARDDAV_ORIGIN_TYPE, origin.id, origin.encode())
        store.enable(CONTACT_CARDDAV_ORIGIN_TYPE, setOf(origin.id), confirmedEnabled)
        changed()
    }

    private suspend fun bookRecord(id: String): CollectionRecord =
        checkNotNull(store.snapshot().records.singleOrNull { it.type == "contact.addressbook" && it.id == id && !it.deleted }) {
            "contacts.detach_book_changed"
        }

    internal suspend fun resource(contactId: String): CardDavContact? =
        store.snapshot().records.singleOrNull { it.type == "local.contact.resource" && it.id == contactId && !it.deleted }
            ?.let { fields(it.payload, 3) }?.let { CardDavContact(it[0], it[1].ifEmpty { null }, it[2]) }

    private suspend fun syncToken(bookId: String): String? =
        store.snapshot().records.singleOrNull { it.type == "local.contact.source" && it.id == bookId && !it.deleted }
            ?.let { CollectionFields.decode(it.payload)[6] }?.ifEmpty { null }

    private fun changed() = addressBookRevision.update { it + 1 }

    companion object {
        /** The payload's fields, which must be exactly [count]. */
        fun fields(payload: String, count: Int): List<String> =
            CollectionFields.decode(payload).also { require(it.size == count) { "Ungültiger Adressbuchspeicher." } }

        /** A book record's fields: kind, then name. */
        fun bookFields(payload: String): List<String> = fields(payload, 2)

        /** A card record's fields: kind, book id, then the vCard. */
        fun contactFields(payload: String): List<String> = fields(payload, 3)

        /** The book a contact record belongs to; null for other records and empty payloads. */
        fun childBookId(type: String, payload: String): String? =
            if (type == "contact.card" && payload.isNotEmpty()) CollectionFields.decode(payload).getOrNull(1) else null

        private fun encodeSource(source: AddressBookSource, token: String?) = CollectionFields.encode(
            source.url, source.username, source.password, source.writable.toString(),
            source.preferredVCardVersion.orEmpty(), source.syncIntervalMinutes.toString(), token.orEmpty(),
        )

        private fun decodeSource(payload: String): AddressBookSource = CollectionFields.decode(payload).let {
            AddressBookSource(it[0], it[1], it[2], it[3].toBoolean(), it[4].ifEmpty { null }, it[5].toInt())
        }

        private fun sameCollection(first: String, second: String) =
            first.trim().trimEnd('/').equals(second.trim().trimEnd('/'), ignoreCase = true)

        // New cards are named after their UID inside the collection; characters outside a safe
        // set are dropped so the name stays one path segment.
        private fun resourceHref(bookUrl: String, uid: String): String =
            bookUrl.trimEnd('/') + "/" + uid.removePrefix("urn:uuid:").filter { it.isLetterOrDigit() || it == '-' }
                .ifEmpty { newCalendarRecordId() } + ".vcf"
    }
}

private val addressBookRepositories = MutableStateFlow<Map<String, AddressBookRepository>>(emptyMap())

/**
 * The repository of [scope]: "local" for the books on this device, a cloud user id for that
 * account's books. One instance per scope, so its lock covers every caller.
 */
fun defaultAddressBookRepository(scope: String = "local"): AddressBookRepository {
    // The scope becomes part of the store name, so only short alphanumeric or dash names pass.
    require(scope == "local" || Regex("[a-zA-Z0-9-]{1,64}").matches(scope))
    while (true) {
        val current = addressBookRepositories.value
        current[scope]?.let { return it }
        val next = AddressBookRepository(scope, EncryptedCollectionStore(platformSecureTextStorage(), "contacts-v1-$scope"))
        if (addressBookRepositories.compareAndSet(current, current + (scope to next))) return next
    }
}

/** The vCard version new contacts of a book get: 3.0 only where the server prefers it. */
fun AddressBookSource?.newContactVCardVersion(): String = if (this?.preferredVCardVersion == "3.0") "3.0" else "4.0"
