/*
 * A plain value type for one device contact: a key and name, optional ids, sources, nested
 * versions, publication ids, emails, phones and name parts.
 */
package de.teltedex.caldavmail.domain

/**
 * Only lookupKey and name are required; the rest default to null, empty or, for writable, true.
 */
data class DeviceAddressContact(
    val lookupKey: String,
    val name: String,
    val sources: Set<DeviceContactSource> = emptySet(),
    val snapshotKey: String? = null,
    val providerId: Long? = null,
    val simName: String? = null,
    val rawId: Long? = null,
    val writable: Boolean = true,
    val versions: List<DeviceAddressContact> = emptyList(),
    val publishedBookId: String? = null,
    val publishedContactId: String? = null,
    val emails: List<String> = emptyList(),
    val phones: List<String> = emptyList(),
    val nameParts: ContactNameParts? = null
)
