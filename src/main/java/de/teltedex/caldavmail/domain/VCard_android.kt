package de.teltedex.caldavmail.domain

import java.util.UUID

/**
 * A name-based UUID, so identical raw text always yields the same uid.
 */
fun importedVCardUid(raw: String): String = "urn:uuid:${UUID.nameUUIDFromBytes(raw.encodeToByteArray())}"
