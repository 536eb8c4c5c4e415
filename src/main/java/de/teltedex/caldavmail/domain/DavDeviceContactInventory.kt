/*
 * Builds an id-sorted snapshot of one address-book binding's raw contact rows and data rows, and
 * gives it a revision digest. create checks the binding and its provider, the row limit, unique
 * ids, account ownership and flag ranges, and that each data row points at a listed raw contact.
 * It then encodes the binding id, source, provider and both sorted row lists together and digests
 * that encoding. liveData later reads the data rows of one raw contact that is not deleted.
 */
package de.teltedex.caldavmail.domain

class DavDeviceContactInventory private constructor(
    val bindingId: String,
    val rawContacts: List<DavDeviceContactRow>,
    val data: List<DavDeviceContactRow>,
    val revision: String,
) {
    companion object {
        const val MAX_ROWS = 100_000
        const val MAX_FIELD_BYTES = 32_000_000

        fun create(
            binding: DavDeviceBinding,
            rawContacts: List<DavDeviceContactRow>,
            data: List<DavDeviceContactRow>,
        ): DavDeviceContactInventory {
            binding.validate()
            require(binding.source.kind == DavDeviceKind.ADDRESS_BOOK)
            val provider = requireNotNull(binding.provider)
            provider.validate(DavDeviceKind.ADDRESS_BOOK)
            require(provider.accountName == binding.nativeAccountName)
            // Sizes are added as Long so the sum cannot overflow Int; for example, 60_000 raw rows
            // plus 50_000 data rows give 110_000, which fails.
            require(rawContacts.size.toLong() + data.size.toLong() <= MAX_ROWS.toLong())
            require(rawContacts.map(DavDeviceContactRow::id).distinct().size == rawContacts.size)
            require(data.map(DavDeviceContactRow::id).distinct().size == data.size)
            // Every raw row must belong to the provider's account, have no data_set, a
            // non-negative version, and dirty and deleted flags of 0 or 1.
            rawContacts.forEach { row ->
                require(
                    row.text("account_type") == provider.accountType &&
                        row.text("account_name") == provider.accountName,
                )
                require(row.text("data_set") == null)
                require(row.long("version") >= 0 && row.long("dirty") in 0..1 && row.long("deleted") in 0..1)
            }
            val rawIds = rawContacts.mapTo(HashSet(), DavDeviceContactRow::id)
            // Data rows whose raw_contact_id matches no raw contact are rejected.
            require(data.all { it.long("raw_contact_id") in rawIds })
            // Sorting by id makes the encoding, and so the revision, independent of the order the
            // rows arrived in.
            val sortedRaw = rawContacts.sortedBy(DavDeviceContactRow::id)
            val sortedData = data.sortedBy(DavDeviceContactRow::id)
            val encoded = CollectionFields.encode(
                binding.id,
                binding.source.encode(),
                provider.encode(),
                CollectionFields.encode(*sortedRaw.map(DavDeviceContactRow::encode).toTypedArray()),
                CollectionFields.encode(*sortedData.map(DavDeviceContactRow::encode).toTypedArray()),
            )
            // The limit is checked against the encoded string's character length.
            require(encoded.length <= MAX_FIELD_BYTES)
            return DavDeviceContactInventory(
                bindingId = binding.id,
                rawContacts = sortedRaw,
                data = sortedData,
                revision = calendarOriginalDigest(encoded.encodeToByteArray()),
            )
        }
    }

    fun liveData(rawContactId: Long): List<DavDeviceContactRow> {
        // Fails when the id is absent; create makes ids unique, so at most one row can match.
        val raw = requireNotNull(rawContacts.singleOrNull { it.id == rawContactId })
        require(raw.long("deleted") == 0L) { "Gelöschte Kontaktzeilen enthalten keine vollständig lesbare Kontaktfassung." }
        return data.filter { it.long("raw_contact_id") == rawContactId }
    }
}
