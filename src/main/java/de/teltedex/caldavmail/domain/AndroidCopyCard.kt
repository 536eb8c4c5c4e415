package de.teltedex.caldavmail.domain

/** What a device raw contact keeps of a card besides its data rows (the photo travels apart). */
private val androidCopyNames = setOf(
    "BEGIN", "VERSION", "UID", "FN", "END", "N", "EMAIL", "TEL", "ORG", "TITLE", "ROLE", "URL", "ADR",
    "NOTE", "NICKNAME", "BDAY", "ANNIVERSARY", "X-ANNIVERSARY",
)

/**
 * The card as its device copy holds it: only the properties a raw contact keeps, each without
 * its group, so two cards that reach the device alike compare alike.
 */
fun androidCopyCard(card: VCardDocument): VCardDocument {
    val kept = card.properties.filter { it.name in androidCopyNames }.map { it.forAndroidCopy() }
    if (kept == card.properties) return card
    return VCardDocument(kept.joinToString("\r\n", postfix = "\r\n") { "${it.header}:${it.value}" }).validate()
}

/** The extension form of [androidCopyCard]. */
@JvmName("androidCopyCardOf")
fun VCardDocument.androidCopyCard(): VCardDocument = androidCopyCard(this)

/** The property without its group ("item1.ADR;TYPE=home" gives "ADR;TYPE=home"): a device row has none. */
fun VCardProperty.forAndroidCopy(): VCardProperty {
    val name = header.substringBefore(';')
    return if ('.' !in name) this else copy(header = header.substring(name.lastIndexOf('.') + 1))
}
