package de.teltedex.caldavmail.domain

import java.util.UUID

/**
 * A name-based UUID, so identical raw text always yields the same uid.
 */
fun importedVCardUid(raw: String): String = "urn:uuid:${UUID.nameUUIDFromBytes(raw.encodeToByteArray())}"

/** The extension form the device-contact bridge calls on a card's raw text. */
@JvmName("importedVCardUidOf")
fun String.importedVCardUid(): String = importedVCardUid(this)
