package de.teltedex.caldavmail.domain

/**
 * One address book found by CardDAV discovery; the domain mirror of CardDavClient.Book, so
 * callers depend only on the gateway types.
 */
data class CardDavBook(
    val url: String,
    val name: String,
    val writable: Boolean,
    val preferredVCardVersion: String?,
    // Null when the server reported no supported-address-data, kept apart from an empty list.
    val supportedVCardVersions: List<String>? = null,
)
