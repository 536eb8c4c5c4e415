/*
 * Records that a mapped raw contact was missing in one inventory revision, encoded as three
 * versioned fields. requireAbsent checks the record against the binding's mapping and against an
 * inventory with the same binding and revision. It then requires that no raw row still matches by
 * id, by sync2 entity key, or by source id. decode rebuilds the record and re-encodes it to reject
 * input that is not in canonical form.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactMissingNative(
    val rawId: Long,
    val inventoryRevision: String,
) {
    fun encode(): String {
        require(rawId > 0 && inventoryRevision.matches(Regex("[0-9a-f]{64}")))
        return CollectionFields.encode("dav-contact-missing-v1", rawId.toString(), inventoryRevision)
    }

    fun requireAbsent(
        binding: DavDeviceBinding,
        entity: String,
        href: String,
        inventory: DavDeviceContactInventory,
    ) {
        encode()
        // single throws unless exactly one mapping has this entity key.
        val mapping = binding.mappings.single { it.entityKey == entity }
        require(mapping.providerId == rawId.toString())
        require(inventory.bindingId == binding.id && inventory.revision == inventoryRevision)
        require(
            inventory.rawContacts.all {
                it.id != rawId &&
                    it.text("sync2") != entity &&
                    it.text("sourceid") !in setOf(mapping.resourceId, href)
            },
        ) { "contacts.source_conflict_changed" }
    }

    companion object {
        fun decode(raw: String): DavDeviceContactMissingNative {
            val fields = CollectionFields.decode(raw)
            require(fields.size == 3 && fields[0] == "dav-contact-missing-v1")
            // Re-encoding must reproduce the input exactly, so a rawId written as "007" parses to
            // 7 but is rejected.
            return DavDeviceContactMissingNative(fields[1].toLong(), fields[2]).also { require(it.encode() == raw) }
        }
    }
}
