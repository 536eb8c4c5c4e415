package de.teltedex.caldavmail.domain

/** The vCard kinds an Android raw contact has data rows for (RawDeviceContact's fields). */
private val deviceFieldKinds = setOf(
    VCardContactFieldKind.N, VCardContactFieldKind.EMAIL, VCardContactFieldKind.TEL, VCardContactFieldKind.ORG,
    VCardContactFieldKind.TITLE, VCardContactFieldKind.ROLE, VCardContactFieldKind.URL, VCardContactFieldKind.ADR,
    VCardContactFieldKind.NOTE, VCardContactFieldKind.NICKNAME, VCardContactFieldKind.BDAY, VCardContactFieldKind.ANNIVERSARY,
)

// One comparable line per field: kind, the row's TYPE/PREF, and the values; null when a device row
// could not hold the field's parameters.
private fun VCardContactField.deviceValue(): String? =
    deviceTransferParameters(VCardProperty(header.substringBefore(';').uppercase(), header, ""))?.let { "$kind $it $values" }

/**
 * What a device contact keeps of [card], in comparable form, so two cards can be checked to
 * survive the trip to the device the same way; null when the card holds a field a device row
 * cannot carry. A SIM ([sim]) keeps only the name and one number.
 */
fun linkedDeviceFields(card: VCardDocument, sim: Boolean = false): List<String>? {
    if (sim) return card.values("TEL").takeIf { it.size <= 1 }?.let { listOf(card.displayName) + it.map(::normalizeSimNumber) }
    return card.contactFields().map { field -> field.takeIf { it.kind in deviceFieldKinds }?.deviceValue() ?: return null }.sorted()
}

/** The extension form the device-contact bridge calls. */
@JvmName("linkedDeviceFieldsForm")
fun VCardDocument.linkedDeviceFields(sim: Boolean = false): List<String>? = linkedDeviceFields(this, sim)

/**
 * True when [card] holds every field of [transfer] a device contact carries, so the copy a
 * migration or transfer confirmed has lost nothing the source had.
 */
fun containsTransferFields(card: VCardDocument, transfer: VCardDocument): Boolean {
    fun values(of: VCardDocument) = of.contactFields().filter { it.kind in deviceFieldKinds }.map { it.deviceValue() ?: it.header + it.values }
    val held = values(card).toMutableList()
    return card.displayName == transfer.displayName && values(transfer).all(held::remove)
}

/** The card as a SIM holds it (name and its single number); null without exactly one number. */
fun VCardDocument.simTransferCard(): VCardDocument? =
    values("TEL").singleOrNull()?.let { VCardDocument.create(displayName, phone = it, uid = uid.ifBlank { newCalendarRecordId() }) }

/**
 * The card without the device-kind fields whose parameters a data row cannot hold (blanked values
 * drop a property), so a write that carries TYPE and PREF (includeTransferMetadata) never meets
 * one it cannot map; other kinds are not written to the device at all.
 */
fun VCardDocument.linkedAndroidTransferCard(): VCardDocument =
    withContactFields(
        displayName,
        contactFields().filter { it.kind in deviceFieldKinds && it.deviceValue() == null }
            .map { field -> field.copy(values = field.values.map { values -> values.map { "" } }) },
    )
