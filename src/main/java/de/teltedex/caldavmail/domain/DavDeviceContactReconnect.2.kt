/*
 * Fetches a full contact listing from the gateway and rejects it when it is inconsistent or holds
 * invalid cards. The other functions group the returned cards by vCard UID or reduce them to a
 * single digest.
 */
package de.teltedex.caldavmail.domain

suspend fun readDavDeviceContactSourceInventory(gateway: AddressBookGateway, source: AddressBookSource): List<CardDavContact> = gateway.changes(source, null).also {
    // The inventory must be a full listing with unique hrefs and no card that is also reported as removed.
    require(
        it.full &&
            it.cards.distinctBy(CardDavContact::href).size == it.cards.size &&
            it.removed.none { href -> it.cards.any { card -> card.href == href } }
    )
    // Each card needs a non-blank href and etag, and its vCard text is run through validate().
    it.cards.forEach { card ->
        require(card.href.isNotBlank() && !card.etag.isNullOrBlank())
        VCardDocument(card.vcard).validate()
    }
}.cards

/**
 * Cards that share a UID end up in the same list, so any list longer than one holds a duplicate
 * UID.
 */
fun davDeviceContactSourcesByUid(cards: List<CardDavContact>): Map<String, List<CardDavContact>> = cards.groupBy { VCardDocument(it.vcard).uid }

fun davDeviceContactRemoteDigest(cards: List<CardDavContact>): String = calendarOriginalDigest(
    CollectionFields.encode(*cards.sortedBy(CardDavContact::href).map { CollectionFields.encode(it.href, it.etag.orEmpty(), importedVCardUid(it.vcard)) }.toTypedArray())
        .encodeToByteArray()
)
