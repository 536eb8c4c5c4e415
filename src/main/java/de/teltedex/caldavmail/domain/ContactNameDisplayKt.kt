/*
 * Turns structured vCard names into display strings under a ContactNameDisplay and stores that
 * preference. contactDisplayName pulls the N field's parts and hands them to format, which returns
 * the fallback when family, given and secondary family are all blank. Saving writes the encoded
 * value, then bumps a shared revision counter.
 */
@file:JvmName("ContactNameDisplayKt")

package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

private const val ContactNamePreference = "contact-name-display"

/** Incremented whenever the contact name display preference is saved. */
val contactNameDisplayRevision = MutableStateFlow(0)

/**
 * Splits every part on whitespace and drops blanks, so (" Ann  ", "", "Lee") gives "Ann Lee".
 */
private fun nameWords(vararg parts: String): String = parts
    .flatMap { it.split(Regex("\\s+")).filter(String::isNotBlank) }
    .joinToString(" ")

fun ContactNameDisplay.format(parts: ContactNameParts?, fallback: String): String {
    if (parts == null || listOf(parts.family, parts.given, parts.secondaryFamily).all { it.isBlank() }) return fallback
    val family = nameWords(parts.family, parts.secondaryFamily)
    val given = nameWords(parts.given, if (additions) parts.additional else "")
    // With additions, the prefix goes before the ordered name, and the suffix and generation go
    // after it.
    return if (additions) nameWords(parts.prefix, when (order) {
        ContactNameOrder.GIVEN_FAMILY -> nameWords(given, family)
        // The comma appears only when both sides are non-blank: "Lee" and "Ann" give "Lee, Ann",
        // while "Lee" alone stays "Lee".
        ContactNameOrder.FAMILY_GIVEN -> listOf(family, given).filter(String::isNotBlank).joinToString(", ")
    }, parts.suffix, parts.generation) else when (order) {
        ContactNameOrder.GIVEN_FAMILY -> nameWords(given, family)
        ContactNameOrder.FAMILY_GIVEN -> listOf(family, given).filter(String::isNotBlank).joinToString(", ")
    }
}

/** Structured N wins; otherwise the document's display name is the fallback. */
fun VCardDocument.contactDisplayName(display: ContactNameDisplay = ContactNameDisplay()): String {
    val name = contactFields().firstOrNull { it.kind == VCardContactFieldKind.N }
    // A component with several values is joined with spaces, and a missing index becomes empty.
    fun part(index: Int) = name?.values?.getOrNull(index)?.joinToString(" ").orEmpty()
    return display.format(name?.let {
        ContactNameParts(part(0), part(1), part(2), part(3), part(4), part(5), part(6))
    }, displayName)
}

suspend fun PreferencesStore.loadContactNameDisplay(): ContactNameDisplay =
    ContactNameDisplay.decode(loadUiValue(ContactNamePreference))

suspend fun PreferencesStore.saveContactNameDisplay(display: ContactNameDisplay) {
    saveUiValue(ContactNamePreference, display.encode())
    // The counter is incremented after the save, so collectors that reload get the new value.
    contactNameDisplayRevision.update { it + 1 }
}
