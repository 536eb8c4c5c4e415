/*
 * Computes a digest string over the locally stored contact records that belong to a set of address
 * books, so two local states can be compared. Both public functions feed one private routine. The
 * reconnect variant scopes it to the binding's setup book, a target book and the binding's mapped
 * entity keys. The book variant scopes it to a single book with no mapped keys. The routine picks
 * the relevant records, turns each into one canonical encoded line and hashes the joined lines.
 */
package de.teltedex.caldavmail.domain

fun davDeviceContactReconnectLocalDigest(
    records: List<CollectionRecord>,
    binding: DavDeviceBinding,
    targetBookId: String,
    staged: Boolean = false,
): String {
    // requireNotNull throws IllegalArgumentException when the binding has no contact setup, so
    // this may only be called on bindings that have one.
    val setup = requireNotNull(binding.contactSetup())
    return davDeviceContactLocalRecordsDigest(
        records,
        setOf(setup.bookId, targetBookId),
        binding.mappings.map { it.entityKey }.toSet(),
        staged,
    )
}

fun davDeviceContactBookLocalDigest(records: List<CollectionRecord>, bookId: String): String =
    davDeviceContactLocalRecordsDigest(records, setOf(bookId), emptySet(), false)

private fun davDeviceContactLocalRecordsDigest(
    records: List<CollectionRecord>,
    books: Set<String>,
    mapped: Set<String>,
    staged: Boolean,
): String {
    // Contact ids are the cards whose second decoded payload field names one of the books, plus
    // every mapped entity key even when no card exists for it; cards with empty payloads are
    // skipped before decoding.
    val contacts = records
        .filter { it.type == "contact.card" && it.payload.isNotEmpty() && CollectionFields.decode(it.payload).getOrNull(1) in books }
        .mapTo(mutableSetOf()) { it.id }
        .apply { addAll(mapped) }
    // Sources and address books match by book id; conflicts, resources and cards match by contact
    // id; every other record type is dropped.
    val scoped = records.filter {
        when (it.type) {
            "local.contact.source" -> it.id in books
            "local.contact.conflict" -> it.id in contacts
            "contact.addressbook" -> it.id in books
            "local.contact.resource" -> it.id in contacts
            "contact.card" -> it.id in contacts
            else -> false
        }
    }
    // Sorting by type and then id makes the digest independent of the order of the input list.
    val lines = scoped.sortedWith(compareBy({ it.type }, { it.id })).map { record ->
        val sourceOrBook = record.type == "contact.addressbook" || record.type == "local.contact.source"
        // Staged source and book records are compared by identity only, without sync state.
        val inactiveMetadata = staged && sourceOrBook
        val payload = when {
            !inactiveMetadata -> record.payload
            // For an address book only the first decoded payload field is kept, or an empty string
            // if there is none.
            record.type == "contact.addressbook" -> CollectionFields.decode(record.payload).firstOrNull().orEmpty()
            // An empty source payload stays empty; any other source payload is reduced to the
            // collection identity of its first field plus its unchanged second field.
            record.payload.isEmpty() -> ""
            else -> CollectionFields.encode(
                cardDavCollectionIdentity(CollectionFields.decode(record.payload)[0]),
                CollectionFields.decode(record.payload)[1],
            )
        }
        CollectionFields.encode(
            record.type,
            record.id,
            payload,
            if (inactiveMetadata) "" else record.revision.toString(),
            if (inactiveMetadata) "" else record.version.toString(),
            if (inactiveMetadata) "" else record.dirty.toString(),
            record.deleted.toString(),
            record.enabled.toString(),
            record.conflict?.let {
                CollectionFields.encode(it.revision.toString(), it.payload, it.deleted.toString())
            }.orEmpty(),
        )
    }
    // The per-record lines are encoded together again as one value, converted to bytes and hashed.
    return calendarOriginalDigest(CollectionFields.encode(*lines.toTypedArray()).encodeToByteArray())
}
