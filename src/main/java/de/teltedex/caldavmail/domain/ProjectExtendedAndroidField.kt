package de.teltedex.caldavmail.domain

/**
 * An N or ADR with more components than Android's structured rows (5 and 7) cut to those, so it
 * compares with what the device shows; an extended ADR's street line fills a blank street.
 */
fun projectExtendedAndroidField(property: VCardProperty): VCardProperty {
    val count = when (property.name) {
        "N" -> 5
        "ADR" -> 7
        else -> return property
    }
    val components = VCardDocument.splitComponents(property.value)
    if (components.size <= count) return property
    val kept = components.take(count).toMutableList()
    if (property.name == "ADR" && kept[2].isBlank()) {
        kept[2] = VCardDocument.escape(addressStreetLine(components.map(VCardDocument::decodeTextList)))
    }
    return property.copy(value = kept.joinToString(";"))
}

/**
 * Applies a device edit component-wise to an extended N or ADR, keeping the components Android
 * does not show; null when a changed street came from the extended components (it has no single
 * place to go back to).
 */
fun withAndroidComponentChanges(
    original: VCardProperty,
    oldValues: List<String>,
    newValues: List<String>,
): VCardProperty? {
    val components = VCardDocument.splitComponents(original.value).toMutableList()
    if (newValues.size != oldValues.size || newValues.size > components.size) return null
    for (index in newValues.indices) {
        if (newValues[index] == oldValues[index]) continue
        if (original.name == "ADR" && index == 2 && components[2].isBlank() && oldValues[2].isNotBlank()) return null
        components[index] = newValues[index]
    }
    return original.copy(value = components.joinToString(";"))
}
