package de.teltedex.caldavmail.domain

import kotlin.jvm.internal.Ref

private suspend fun isSourceAvailable(
        device: DeviceAddressBook,
        source: DeviceContactSource
): Boolean = device.isLinkedSourceAvailable(source)

private fun MutableMap<SourceContactImport, Int>.addCount(
        result: SourceContactImport,
        count: Int = 1
) {
    // Skipping zero keeps results that were never counted out of the map.
    if (count == 0) return
    this[result] = (this[result] ?: 0) + count
}

// The prompt result is cached in consentChecked, so the user is asked at most once;
// the account check runs again after the device key has been confirmed.
private suspend fun canWriteToSource(
        allowPermissionPrompt: Boolean,
        consentChecked: Ref.ObjectRef<Boolean?>,
        matchesCurrentAccount: suspend () -> Boolean,
        device: DeviceAddressBook,
        settingKey: String,
        source: DeviceContactSource
): Boolean {
    val consentGranted = if (allowPermissionPrompt) {
        if (consentChecked.element == null) {
            val sourceIsCurrentAccount = matchesCurrentAccount()
            // If the source is not the current account, consentChecked stays null, so a later call
            // may still prompt.
            if (sourceIsCurrentAccount) {
                consentChecked.element = device.requestTransferWritePermission()
            }
        }
        consentChecked.element == true
    } else {
        // Without prompting, only a permission already granted counts.
        device.hasLinkedWritePermission()
    }
    if (!consentGranted) return false
    return isSourceAvailable(device, source) &&
            device.linkDeviceKey() == settingKey &&
            matchesCurrentAccount()
}

/**
 * Brings one linked source and its book together; the caller holds the book's linked-source lock.
 * A source contact seen for the first time is matched to the book contact that is the same person
 * (sameContact) or imported as a new one. Afterwards each pair's mapping holds the revisions both
 * sides had when they last agreed: the side that changed since wins, a change on both sides is
 * left for the user as a conflict. Over a bidirectional link book edits and contacts only the book
 * has go to the source, once the write permission is granted and the source is still this
 * device's and account's.
 */
internal suspend fun reconcileContactSource(
    device: DeviceAddressBook,
    source: DeviceContactSource,
    repository: AddressBookRepository,
    link: ContactSourceLink,
    allowPermissionPrompt: Boolean,
    isCurrentAccount: suspend () -> Boolean,
    synchronizeReservations: (suspend () -> Unit)?,
): Map<SourceContactImport, Int> {
    val counts = mutableMapOf<SourceContactImport, Int>()
    val deviceKey = device.linkDeviceKey()
    if (!isSourceAvailable(device, source) || deviceKey == null || !link.belongsTo(deviceKey, source.linkKey(deviceKey))) {
        throw ContactSourceUnavailable()
    }
    val book = repository.books().singleOrNull { it.id == link.bookId } ?: throw ContactSourceUnavailable()
    val contacts = repository.contacts(book.id).associateBy { it.id }
    // The source's cards are read first: a creation an earlier run left pending is confirmed with
    // the card it wrote before any card is taken in as a new contact.
    val rows = device.linkedSourceContacts(source).map { row -> Triple(link.sourceContactKey(row.lookupKey), row, device.linkedCard(row)) }
    val recovery = repository.recoverLinkedContactCreations(
        link, repository.contactSourceMappings(link), rows.associate { (key, _, card) -> key to card }, source.isSim,
    )
    counts.addCount(SourceContactImport.CREATION_UNCONFIRMED, recovery.unconfirmed)
    val stored = repository.contactSourceMappings(link)
    val mappings = stored.filter { it.confirmed }.associateBy { it.sourceContactKey }.toMutableMap()
    val consent = Ref.ObjectRef<Boolean?>()
    suspend fun writable() = link.bidirectional && canWriteToSource(allowPermissionPrompt, consent, isCurrentAccount, device, deviceKey, source)
    suspend fun agree(key: String, contact: AddressBookContact, deviceCard: VCardDocument) {
        val mapping = ContactSourceMapping(book.id, link.id, key, contact.id, importedVCardUid(deviceCard.raw), importedVCardUid(contact.card.raw))
        repository.saveContactSourceMapping(mapping)
        mappings[key] = mapping
    }
    for ((key, row, card) in rows) {
        val mapping = mappings[key]
        // A card a still pending creation may have written is left to that claim.
        if (mapping == null && key in recovery.reservedSourceKeys) continue
        val contact = mapping?.let { contacts[it.contactId] }
        when {
            contact == null -> {
                val same = contacts.values.firstOrNull { candidate -> mappings.values.none { it.contactId == candidate.id } && sameContact(card, candidate.card) }
                agree(key, same ?: repository.save(book, null, card.validate(), null), card)
                counts.addCount(if (same != null) SourceContactImport.MATCHED else SourceContactImport.IMPORTED)
            }
            contact.conflict -> counts.addCount(SourceContactImport.CONFLICT)
            else -> {
                val sourceChanged = importedVCardUid(card.raw) != mapping.sourceRevision
                val bookChanged = importedVCardUid(contact.card.raw) != mapping.contactRevision
                when {
                    sourceChanged && bookChanged -> counts.addCount(SourceContactImport.CONFLICT)
                    sourceChanged -> {
                        // The book keeps its own UID, so the server resource stays the same contact.
                        val update = if (contact.card.uid.isBlank()) card else card.withUid(contact.card.uid)
                        agree(key, repository.save(book, contact.id, update.validate(), contact.card), card)
                        counts.addCount(SourceContactImport.UPDATED)
                    }
                    bookChanged && writable() -> {
                        val written = device.writeLinkedContact(row, source, card, contact.card)
                        if (written == null) counts.addCount(SourceContactImport.SKIPPED) else {
                            agree(key, contact, written)
                            counts.addCount(SourceContactImport.EXPORTED)
                        }
                    }
                    else -> counts.addCount(SourceContactImport.UNCHANGED)
                }
            }
        }
    }
    // Contacts only the book has are created in the source over a bidirectional link, unless a
    // mapping blocks it (a pending creation, or the contact left out there).
    contacts.values.filter { contact ->
        !contact.conflict && mappings.values.none { it.contactId == contact.id } && stored.none { it.contactId == contact.id && it.blocksCreation }
    }.forEach { contact ->
        if (!writable()) return@forEach counts.addCount(SourceContactImport.SKIPPED)
        // The claim is stored before the write, so a creation left unconfirmed (the app stopped,
        // or the source did not answer) is found in the source by a later run, not made twice.
        val claim = ContactSourceMapping(
            book.id, link.id, "create:${contact.id}", contact.id,
            repository.sourceReadbackFingerprints(contact.card, link, source.isSim).firstOrNull() ?: "unassigned",
            importedVCardUid(contact.card.raw),
        )
        repository.saveContactSourceMapping(claim)
        val (created, card) = device.createLinkedContact(source, contact.card)
            ?: return@forEach counts.addCount(SourceContactImport.CREATION_UNCONFIRMED)
        if (!repository.completeLinkedContactCreation(link, claim, link.sourceContactKey(created.lookupKey), card, source.isSim)) {
            return@forEach counts.addCount(SourceContactImport.CREATION_UNCONFIRMED)
        }
        counts.addCount(SourceContactImport.CREATED)
    }
    synchronizeReservations?.invoke()
    return counts
}
