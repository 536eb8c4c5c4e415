package de.teltedex.caldavmail.domain

/** One vCard resource on a CardDAV server: its href, the ETag last seen and the raw vCard text. */
data class CardDavContact(
    val href: String,
    val etag: String?,
    val vcard: String,
)
