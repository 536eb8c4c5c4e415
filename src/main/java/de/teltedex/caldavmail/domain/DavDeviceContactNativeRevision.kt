package de.teltedex.caldavmail.domain

/**
 * One raw contact's revision in a device inventory: a digest of its raw row and its data rows, so
 * a change to that contact alone (deleted ones too) shows while other contacts may change.
 */
internal fun davDeviceContactNativeRevision(inventory: DavDeviceContactInventory, rawId: Long): String =
    calendarOriginalDigest(
        CollectionFields.encode(
            requireNotNull(inventory.rawContacts.singleOrNull { it.id == rawId }).encode(),
            *inventory.data.filter { it.long("raw_contact_id") == rawId }.map(DavDeviceContactRow::encode).toTypedArray(),
        ).encodeToByteArray(),
    )
