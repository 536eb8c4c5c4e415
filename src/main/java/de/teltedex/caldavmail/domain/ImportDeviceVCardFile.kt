package de.teltedex.caldavmail.domain

/**
 * Imports a .vcf file's [contacts] into a device [source]. A card the source already holds as the
 * same contact ([sameContact]: the device gives its cards its own UIDs) is counted, not written
 * again; a card whose write the source does not confirm (createLinkedContact reads nothing back,
 * e.g. a SIM given a card without exactly one number) is counted too, so the summary never claims
 * more than the device holds.
 */
suspend fun importDeviceVCardFile(
    provider: DeviceAddressBook,
    source: DeviceContactSource,
    contacts: List<VCardDocument>,
): DeviceVCardImportResult {
    val present = provider.cards(source).toMutableList()
    var imported = 0
    var duplicates = 0
    var unconfirmed = 0
    contacts.forEach { card ->
        if (present.any { sameContact(it, card) }) {
            duplicates++
            return@forEach
        }
        val created = provider.createLinkedContact(source, card)
        if (created == null) {
            unconfirmed++
        } else {
            // A second card of the same contact in the file finds this one.
            present += created.second
            imported++
        }
    }
    return DeviceVCardImportResult(imported, duplicates, unconfirmed)
}
