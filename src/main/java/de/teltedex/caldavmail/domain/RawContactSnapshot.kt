/*
 * Turns a snapshot of a device raw contact into a vCard 4.0 document with CRLF line endings. The
 * UID is derived from the device id and the contact's lookup and source keys. The text passes
 * VCardDocument validation before it is returned.
 */
package de.teltedex.caldavmail.domain

internal data class RawContactSnapshot(
    val version: Int,
    val name: String,
    val nameId: Long?,
    val fields: List<RawFieldValue>,
    val deviceId: String,
    val completeForMove: Boolean,
    val completeForSync: Boolean,
) {
    fun card(contact: DeviceAddressContact): VCardDocument {
        // If the name is blank, FN uses the first value of the first TEL or EMAIL field, and "—"
        // if that is missing or blank, so FN is never empty.
        val displayName = name.ifBlank {
            fields.firstOrNull {
                it.field.kind == VCardContactFieldKind.TEL || it.field.kind == VCardContactFieldKind.EMAIL
            }?.values?.firstOrNull().orEmpty().ifBlank { "—" }
        }
        // single() throws unless the contact has exactly one source.
        val uid = importedVCardUid(
            CollectionFields.encode(
                "android-raw-contact",
                deviceId,
                contact.lookupKey,
                contact.sources.single().key,
            ),
        )
        val body = buildString {
            append("BEGIN:VCARD\r\nVERSION:4.0\r\nUID:")
                .append(uid)
                .append("\r\nFN:")
                .append(VCardDocument.escape(displayName))
                .append("\r\n")
            for (value in fields) {
                append(value.field.kind.name)
                if (value.field.kind == VCardContactFieldKind.TEL) append(";VALUE=text")
                append(value.parameters).append(':')
                // Trailing empty ORG components are dropped, so ["Acme", "", ""] is written as
                // just Acme.
                val components = if (value.field.kind == VCardContactFieldKind.ORG) {
                    value.values.dropLastWhile(String::isEmpty)
                } else {
                    value.values
                }
                // A URL must hold exactly one value and is written unescaped; other values are
                // escaped and joined with ';'.
                append(
                    if (value.field.kind == VCardContactFieldKind.URL) {
                        value.values.single()
                    } else {
                        components.joinToString(";") { VCardDocument.escape(it) }
                    },
                )
                append("\r\n")
            }
            append("END:VCARD\r\n")
        }
        return VCardDocument(body).validate()
    }
}
