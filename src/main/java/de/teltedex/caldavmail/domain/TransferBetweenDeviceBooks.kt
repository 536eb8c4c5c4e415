package de.teltedex.caldavmail.domain

/**
 * Copies device contacts into another device source, or moves them there. The source keeps a
 * contact whose copy lost fields (a SIM holds a name and one number), one that changed since its
 * snapshot, and one it cannot give up; each such contact is counted, never silently dropped.
 */
suspend fun transferBetweenDeviceBooks(
    device: DeviceAddressBook,
    entries: List<DeviceAddressContact>,
    target: DeviceContactSource,
    move: Boolean,
): ContactTransferResult {
    if (!device.requestTransferWritePermission()) error("contacts.android_permission")
    return entries.fold(ContactTransferResult(0, 0, 0)) { result, entry ->
        val snapshot = if (move) device.prepareContactMove(entry) else null
        val card = snapshot?.card ?: device.linkedCard(entry)
        val written = device.createTransferContact(target, card)
        result + when {
            written == null -> ContactTransferResult(0, 1, 0)
            !move -> ContactTransferResult(1, 0, 0)
            snapshot == null || !containsTransferFields(written, card) -> ContactTransferResult(0, 0, 1)
            device.removeTransferredContact(entry, snapshot) -> ContactTransferResult(1, 0, 0)
            else -> ContactTransferResult(0, 0, 0, 1)
        }
    }
}
