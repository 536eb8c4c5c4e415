/*
 * Decides how Android device contacts relate to the app's contact books: which device sources may
 * be linked, may receive contacts or may have contacts moved off them, when two vCards count as
 * the same person, and how an Android vCard export becomes a validated document. Book,
 * device-source and match keys are built with CollectionFields.encode, and source keys are decoded
 * the same way to read their account type. Messenger sources are recognized from account type or
 * name and stored as a comma-separated setting.
 */
package de.teltedex.caldavmail.domain

const val PreferredContactBookKey = "preferred-contact-book"
const val ProprietaryContactSourcesKey = "android-proprietary-contact-sources"

/**
 * Linkable sources must be creatable, must not be DAV sources, and must not have a published
 * contact type; a decoding failure counts as not published. SIM sources also need a key of "sim:"
 * plus a positive number, so "sim:2" passes while "sim:0" and "sim:x" fail.
 */
val DeviceContactSource.canLink: Boolean
    get() = canCreate && !isDavDeviceContactSource() && !runCatching {
        isMorgaPublishedContactType(CollectionFields.decode(key).getOrElse(0) { "" })
    }.getOrDefault(false) && (!isSim || key.startsWith("sim:") && (key.removePrefix("sim:").toIntOrNull() ?: 0) > 0)

/** Whether the source's account type is a Morga DAV contact type; decoding failures count as not. */
fun DeviceContactSource.isDavDeviceContactSource(): Boolean =
    runCatching {
        isMorgaDavContactType(CollectionFields.decode(key).getOrElse(0) { "" })
    }.getOrDefault(false)

/** Writable non-SIM sources may receive contacts. */
fun DeviceContactSource.acceptsMailContact(): Boolean = canCreate && !isSim

fun repositoryContactBookKey(scope: String, id: String) = CollectionFields.encode("book", scope, id)

/** Matches the book key under its own scope or under the local scope. */
fun matchesContactBookPreference(key: String?, scope: String, id: String) =
    key == repositoryContactBookKey(scope, id) || key == repositoryContactBookKey("local", id)

fun deviceContactBookKey(key: String) = CollectionFields.encode("device", key)

/** Same non-blank UID, or a shared email or phone number together with a matching name. */
fun sameContact(first: VCardDocument, second: VCardDocument): Boolean {
    val blankUid = first.uid.isBlank()
    if (!blankUid && first.uid == second.uid) return true
    // Emails are compared after whitespace normalization; blank values are dropped so two empty
    // EMAIL entries never match.
    val emails = second.values("EMAIL").map(::normalizedContactIdentityText).filter(String::isNotBlank).toSet()
    val emailMatch = first.values("EMAIL").any { normalizedContactIdentityText(it).let { normalized -> normalized.isNotBlank() && normalized in emails } }
    // Phones reduce to their digits and need at least five, so "+49 30 1234" becomes "49301234"
    // and "112" is ignored.
    val phones = second.values("TEL").mapNotNull(String::contactIdentityPhone).toSet()
    val phoneMatch = first.values("TEL").any { it.contactIdentityPhone()?.let(phones::contains) == true }
    // A shared address is required, so two cards with equal names but no common email or phone are
    // different contacts.
    if (!emailMatch && !phoneMatch) return false
    val firstName = structuredContactIdentityName(first)
    val secondName = structuredContactIdentityName(second)
    // When both cards have a usable N field, the structured names alone decide and display names
    // are not consulted.
    if (firstName != null && secondName != null) return firstName == secondName
    // The fallback needs a non-blank display name, so two nameless cards never match.
    val name = normalizedContactIdentityText(first.displayName)
    return name.isNotBlank() && name == normalizedContactIdentityText(second.displayName)
}

/**
 * Each whitespace character becomes a space, then the text is trimmed, runs of spaces collapse and
 * it is lowercased: "  Ann\tLee " gives "ann lee".
 */
private fun normalizedContactIdentityText(value: String) = value.map { if (it.isWhitespace()) ' ' else it }.joinToString("").trim().replace(" +".toRegex(), " ").lowercase()
private fun String.contactIdentityPhone() = filter(Char::isDigit).takeIf { it.length >= 5 }
private fun structuredContactIdentityName(document: VCardDocument): List<List<String>>? {
    // singleOrNull yields null when there is no N field or more than one.
    val name = document.contactFields.singleOrNull { it.kind == VCardContactFieldKind.N } ?: return null
    val values = name.values.map { it.map(::normalizedContactIdentityText).filter(String::isNotBlank) }.dropLastWhile(List<String>::isEmpty)
    // Null unless the first or second component has text after trailing empty components are
    // dropped.
    return values.takeIf { it.take(2).any(List<String>::isNotEmpty) }
}

/** Match keys from the UID, the email addresses and the display name combined with each phone number. */
fun VCardDocument.contactMatchKeys(): Set<String> {
    val result = mutableSetOf<String>()
    if (uid.isNotBlank()) result += CollectionFields.encode("uid", uid)
    // Unlike sameContact, emails here are only trimmed and lowercased, without collapsing inner
    // whitespace.
    values("EMAIL").forEach { email -> email.trim().lowercase().takeIf { it.isNotBlank() }?.let { result += CollectionFields.encode("email", it) } }
    val name = displayName.trim().lowercase()
    // Phone keys carry the lowercased display name, so one number under two names produces two
    // different keys.
    values("TEL").forEach { phone -> phone.filter(Char::isDigit).takeIf { it.length >= 5 }?.let { result += CollectionFields.encode("phone", name, it) } }
    return result
}

fun decodeProprietaryContactSources(value: String?): Set<ProprietaryContactSource> {
    // Ids must match exactly, so spaces around commas prevent a match; the result follows enum
    // order, and null gives an empty set.
    val selected = value.orEmpty().split(',')
    return ProprietaryContactSource.entries.filterTo(LinkedHashSet()) { it.settingId in selected }
}

fun proprietaryContactSource(type: String, name: String): ProprietaryContactSource? {
    // Type and name are trimmed and lowercased; the account name is only consulted when the type
    // is blank.
    val accountType = type.trim().lowercase()
    val accountName = name.trim().lowercase()
    return when {
        accountType == "com.whatsapp" || accountType.startsWith("com.whatsapp.") ||
            (accountType.isBlank() && accountName in setOf("whatsapp", "whatsapp business")) -> ProprietaryContactSource.WHATSAPP
        accountType == "org.thoughtcrime.securesms" || accountType.startsWith("org.thoughtcrime.securesms.") ||
            (accountType.isBlank() && accountName == "signal") -> ProprietaryContactSource.SIGNAL
        accountType == "com.google.android.apps.tachyon" || accountType.startsWith("com.google.android.apps.tachyon.") ||
            (accountType.isBlank() && accountName in setOf("meet", "google meet", "google duo")) -> ProprietaryContactSource.MEET
        else -> null
    }
}

/** SIM slot for the named Android SIM accounts, or null for any other account. */
fun androidSimMirrorSlot(accountName: String): Int? = when (
    accountName.trim().lowercase()
) { "primary.sim.account_name" -> 1; "secondary.sim.account_name" -> 2; else -> null }

/**
 * Uses each aggregate's versions, or the aggregate itself when it has none, and keeps unpublished
 * entries whose only source is sourceKey. Blank names take the aggregate's name, and the first
 * entry per lookupKey wins.
 */
fun deviceTransferEntries(
    contacts: List<DeviceAddressContact>,
    sourceKey: String,
): List<DeviceAddressContact> = contacts
    .flatMap { aggregate ->
        aggregate.versions.ifEmpty { listOf(aggregate) }
            .filter { it.sources.singleOrNull()?.key == sourceKey && it.publishedBookId == null }
            .map { it.copy(name = it.name.ifBlank { aggregate.name }) }
    }
    .distinctBy(DeviceAddressContact::lookupKey)

fun DeviceAddressContact.canMoveFromSim(): Boolean =
    writable && snapshotKey != null && sources.singleOrNull()?.isSim == true

/** SIM moves need a snapshot key; other moves need a writable, unpublished raw contact from a single creatable source. */
fun DeviceAddressContact.canMoveFromDevice(): Boolean =
    canMoveFromSim() || writable && rawId != null && publishedBookId == null && sources.singleOrNull()?.canCreate == true

/** Normalizes an Android vCard and adds a UID and a display name where they are missing. */
fun deviceContactCard(vcard: String, contact: DeviceAddressContact, deviceScope: String?): VCardDocument {
    // Strips a byte-order mark, unifies line breaks to CRLF and drops trailing newlines so the
    // last line must be END:VCARD.
    val normalized = vcard.removePrefix("\uFEFF")
        .replace("\r\n", "\n").replace('\r', '\n').trimEnd('\n').replace("\n", "\r\n")
    val trusted = VCardDocument(normalized)
    val end = normalized.lastIndexOf('\n') + 1
    require(normalized.substring(end).equals("END:VCARD", true)) { "Ungültiger Android-Kontakt." }
    val identified = if (trusted.properties.any { it.name == "UID" }) {
        trusted
    } else {
        // Without a device scope the whole normalized text seeds the UID, so the same export
        // yields the same UID.
        val scopedKey = deviceScope?.let { CollectionFields.encode("android-contact", it, contact.lookupKey) } ?: normalized
        val uidLine = "UID:${importedVCardUid(scopedKey)}"
        // The UID line is inserted just before END:VCARD.
        VCardDocument(normalized.substring(0, end) + uidLine + "\r\n" + normalized.substring(end) + "\r\n")
    }
    // An empty FN falls back to the contact name, then the card's display name, first email and
    // first phone.
    val named = if (identified.values("FN").firstOrNull().isNullOrBlank()) {
        identified.withDisplayName(
            sequenceOf(contact.name, identified.displayName, identified.values("EMAIL").firstOrNull().orEmpty(), identified.values("TEL").firstOrNull().orEmpty())
                .firstOrNull(String::isNotBlank) ?: error("Android-Kontakt hat keinen Namen und keine Kontaktadresse."),
        )
    } else {
        identified
    }
    return named.validate()
}
