/*
 * Turns CardDAV collection URLs into a comparison key and derives CardDAV origins and address-book
 * provenance from collection records. directCardDavOrigins builds on cardDavOrigins, and
 * addressBookProvenance passes its read-only result to addressBookInventoryOrigin.
 */
package de.teltedex.caldavmail.domain

const val CONTACT_CARDDAV_ORIGIN_TYPE = "contact.carddav-origin"

fun cardDavCollectionIdentity(url: String): String {
    // Only https URLs without whitespace or user info match; anything else makes requireNotNull
    // throw IllegalArgumentException.
    val match = requireNotNull(Regex("""(?i)^https://([^/?#@\s]+)(/[^#\s]*)?$""").matchEntire(url.trim()))
    val authority = match.groupValues[1].lowercase().removeSuffix(":443")
    val path = match.groupValues[2].substringBefore('?').trimEnd('/')
    val query = match.groupValues[2].substringAfter('?', "").takeIf { it.isNotEmpty() }?.let { "?$it" }.orEmpty()
    return "https://$authority$path$query"
}

/** The extension form the device-contact push reference calls. */
@JvmName("cardDavCollectionIdentityForm")
fun String.cardDavCollectionIdentity(): String = cardDavCollectionIdentity(this)

val DeviceContactSource.hasExternalAccount: Boolean get() = !isSim && key != "phone"

/**
 * Takes enabled, undeleted origin records and emits each payload plus any undeleted conflict
 * payload. It drops empty payloads and keeps the first of equal decoded origins.
 */
fun List<CollectionRecord>.cardDavOrigins(): List<ContactCardDavOrigin> =
    asSequence()
        .filter { record -> record.type == CONTACT_CARDDAV_ORIGIN_TYPE && record.enabled && !record.deleted }
        .flatMap { record ->
            sequenceOf(record.payload).plus(
                record.conflict?.takeUnless(CollectionRemote::deleted)?.payload.orEmpty(),
            )
        }
        .filter(String::isNotEmpty)
        .map(ContactCardDavOrigin.Companion::decode)
        .distinct()
        .toList()

fun List<CollectionRecord>.directCardDavOrigins(): List<ContactCardDavOrigin> {
    val books = filter { it.type == "contact.addressbook" }.associateBy { it.id }
    return cardDavOrigins().mapNotNull { origin ->
        when {
            // An origin whose book id names no address book is kept unchanged, and a deleted book
            // drops it. Otherwise the label comes from the book's second field.
            origin.bookId.isEmpty() -> null
            books[origin.bookId] == null -> origin
            books[origin.bookId]!!.deleted -> null
            else -> origin.copy(
                label = AddressBookRepository.bookFields(books[origin.bookId]!!.payload)[1],
            )
        }
    }
}

fun addressBookProvenance(kind: String, hasBoundSource: Boolean, hasDirectOrigin: Boolean): AddressBookProvenance {
    require(kind in setOf("book-v1", "book-carddav-publication-v1", "book-carddav-paused-v1"))
    val publication = kind != "book-v1"
    // Example: book-v1 with no bound source but a direct origin is read-only and reports
    // "external"; with neither, it reports "morga".
    val readOnly = publication || (!hasBoundSource && hasDirectOrigin)
    return AddressBookProvenance(
        addressBookInventoryOrigin(hasBoundSource, readOnly),
        readOnly,
        kind == "book-carddav-publication-v1",
    )
}

fun addressBookInventoryOrigin(hasBoundSource: Boolean, readOnlyPublication: Boolean): String =
    if (!hasBoundSource && !readOnlyPublication) "morga" else "external"
