package de.teltedex.caldavmail.domain

/**
 * Copies device contacts into an app book, or moves them there. A moved contact leaves its device
 * source only once [book] holds the copy as its server confirmed it, with every field the device
 * had, and only while the contact still matches the snapshot taken before the copy: a contact
 * changed on the way, or one the source cannot give up, stays where it was and is counted.
 * [synchronize] brings the book to its server (CardDAV, cloud) after the import.
 */
suspend fun transferDeviceContacts(
    device: DeviceAddressBook,
    repository: AddressBookRepository,
    book: AddressBook,
    entries: List<DeviceAddressContact>,
    move: Boolean,
    synchronize: suspend (AddressBookRepository, AddressBook) -> Unit,
): ContactTransferResult {
    check(book.writable) { "contacts.book_read_only" }
    if (move && !device.requestTransferWritePermission()) error("contacts.android_permission")
    val snapshots = entries.map { if (move) device.prepareContactMove(it) else null }
    val cards = entries.mapIndexed { index, entry -> (snapshots[index]?.card ?: device.linkedCard(entry)).validate() }
    repository.importCards(book.id, cards)
    synchronize(repository, book)
    val confirmed = repository.confirmedTransferCards(book.id).groupBy { it.uid }
    return entries.indices.fold(ContactTransferResult(0, 0, 0)) { result, index ->
        val arrived = confirmed[cards[index].uid]?.singleOrNull()?.let { containsTransferFields(it, cards[index]) } == true
        val snapshot = snapshots[index]
        result + when {
            !arrived -> ContactTransferResult(0, 1, 0)
            !move -> ContactTransferResult(1, 0, 0)
            snapshot == null -> ContactTransferResult(0, 0, 1)
            device.removeTransferredContact(entries[index], snapshot) -> ContactTransferResult(1, 0, 0)
            else -> ContactTransferResult(0, 0, 0, 1)
        }
    }
}
