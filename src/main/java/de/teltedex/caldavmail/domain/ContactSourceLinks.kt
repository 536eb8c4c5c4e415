package de.teltedex.caldavmail.domain

const val CONTACT_SOURCE_LINK_TYPE = "contact.source-link"

const val CONTACT_SOURCE_MAPPING_TYPE = "contact.source-mapping"

// The empty selection: no linked contact source.
const val UnlinkedContactSource = ""

val contactSourceRecordTypes: Set<String> = setOf(
    CONTACT_SOURCE_LINK_TYPE,
    CONTACT_SOURCE_MAPPING_TYPE,
    "contact.carddav-origin",
)

/** Encoded key of this source on the device identified by [deviceKey]. */
fun DeviceContactSource.linkKey(deviceKey: String): String =
    importedVCardUid(CollectionFields.encode("contact-link-source", deviceKey, key))

/**
 * Prefixing the lookup key with the link's source key keeps equal lookup keys from different
 * sources distinct.
 */
fun ContactSourceLink.sourceContactKey(lookupKey: String): String = importedVCardUid(
    CollectionFields.encode(sourceKey, lookupKey),
)

suspend fun DeviceAddressBook?.readDeviceContactSources(): DeviceContactSources {
    // A missing address book counts as absent, with no key or sources.
    if (this == null) return DeviceContactSources(false)
    val key = linkDeviceKey()
    val granted = hasLinkedReadPermission()
    // Without a device key or read permission the list stays empty, but the book is still reported
    // as present.
    val sources = if (key == null || !granted) {
        emptyList()
    } else {
        // Only linkable sources are offered.
        writableSources().filter { it.canLink }
    }
    return DeviceContactSources(true, key, granted, sources)
}

/**
 * Human-visible disambiguation: identical source names get a numeric suffix in a stable
 * (name, then link id) order.
 */
fun List<ContactSourceLink>.withDisplayLabels(): List<Pair<ContactSourceLink, String>> =
    this
        .sortedWith(
            compareBy<ContactSourceLink> { it.label.lowercase() }.thenBy { it.id },
        )
        .groupBy { it.label }
        .flatMap { (label, byName) ->
            byName.mapIndexed { index, link ->
                link to if (byName.size == 1) label else "$label (${index + 1})"
            }
        }
