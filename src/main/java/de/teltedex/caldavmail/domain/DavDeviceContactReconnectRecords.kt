/*
 * Reads a snapshot of collection records to find device-bridge contacts and the kept copies behind
 * them. Contact cards belong to the target book when their second decoded payload field equals
 * targetBookId, and their third field holds the vCard text. A local resource record shares its id
 * with a contact card, and hasSaved compares the two to spot pending changes. original rebuilds a
 * kept-original id from the binding, the mapping key, the source digest and the remote version to
 * load the baseline vCard, and originalPin builds on it to return a pin record only when none is
 * stored.
 */
package de.teltedex.caldavmail.domain

internal data class DavDeviceContactReconnectRecords(
    val records: List<CollectionRecord>,
    val targetBookId: String,
    val digest: String,
) {
    /**
     * Recomputed from records on each access; cards with an empty payload are dropped before
     * decoding.
     */
    val targetContacts: List<CollectionRecord>
        get() = records.filter {
            it.type == "contact.card" && it.payload.isNotEmpty() &&
                CollectionFields.decode(it.payload).getOrNull(1) == targetBookId
        }

    fun targetContact(uid: String): CollectionRecord? =
        targetContacts.filter {
            (!it.deleted || hasSaved(it)) && VCardDocument(CollectionFields.decode(it.payload)[2]).uid == uid
        }.also {
            // Two or more matching cards for one uid make the source ambiguous, so this throws
            // instead of picking one.
            require(it.size <= 1) { "contacts.source_conflict_changed" }
        }.singleOrNull()

    fun saved(record: CollectionRecord): VCardDocument? =
        if (record.deleted) null else VCardDocument(CollectionFields.decode(record.payload)[2])

    fun resource(record: CollectionRecord): CardDavContact? =
        records.singleOrNull {
            it.type == "local.contact.resource" && it.id == record.id && it.payload.isNotEmpty()
        }?.payload?.let(CollectionFields::decode)?.let { CardDavContact(it[0], it[1], it[2]) }

    fun hasSaved(record: CollectionRecord): Boolean {
        val resource = records.singleOrNull {
            it.type == "local.contact.resource" && it.id == record.id
        }
        // True when deletion state differs (a missing resource counts as deleted) or a live card's
        // vCard differs; e.g. a deleted card with no resource gives false, a live card with no
        // resource gives true.
        return record.deleted != (resource?.deleted ?: true) ||
            !record.deleted && (resource == null ||
                CollectionFields.decode(record.payload)[2] !=
                CollectionFields.decode(resource.payload)[2])
    }

    fun original(binding: DavDeviceBinding, mapping: DavDeviceMapping): VCardDocument {
        val checkpoint = DavDeviceContactSourceCheckpoint.fromMapping(mapping)
        val pushed = binding.operations.singleOrNull {
            it.id == checkpoint.operationId && it.kind == DavDeviceOperationKind.PUSH_DELETE
        }
        // A source-deleted checkpoint takes its digest and version from the matching PUSH_DELETE
        // operation instead of the checkpoint.
        val sourceDigest = if (!checkpoint.sourceDeleted) checkpoint.sourceDigest
            else pushed?.let { DavDeviceContactPushReference.decode(it.payloadReference).expectedCardDigest }
        val version = if (checkpoint.sourceDeleted) pushed?.expectedRemoteVersion else
            checkpoint.remoteVersion
        require(!sourceDigest.isNullOrBlank() && version != null) {
            "contacts.device_bridge_baseline_missing"
        }
        val originalUid = importedVCardUid(
            CollectionFields.encode(
                "dav-contact-kept-original", binding.id, mapping.entityKey,
                sourceDigest, version,
            ),
        )
        // Falls back to the mapping's own resource, accepted only when its vCard digest equals the
        // expected source digest.
        val saved = records.singleOrNull {
            it.type == "local.contact.resource" && it.id == originalUid
        } ?: records.singleOrNull {
            it.type == "local.contact.resource" && it.id == mapping.entityKey &&
                it.payload.isNotEmpty() &&
                importedVCardUid(CollectionFields.decode(it.payload)[2]) == sourceDigest
        }
        requireNotNull(saved) { "contacts.device_bridge_baseline_missing" }
        return VCardDocument(CollectionFields.decode(saved.payload)[2]).validate().also {
            require(importedVCardUid(it.raw) == sourceDigest)
        }
    }

    fun originalPin(binding: DavDeviceBinding, mapping: DavDeviceMapping): CollectionRecord? {
        val checkpoint = DavDeviceContactSourceCheckpoint.fromMapping(mapping)
        val original = original(binding, mapping)
        // Unlike original, single throws when no operation has the checkpoint's id.
        val version = if (checkpoint.sourceDeleted) binding.operations.single {
            it.id == checkpoint.operationId
        }.expectedRemoteVersion else checkpoint.remoteVersion
        val id = importedVCardUid(
            CollectionFields.encode(
                "dav-contact-kept-original", binding.id, mapping.entityKey,
                importedVCardUid(original.raw), version,
            ),
        )
        val payload = CollectionFields.encode(checkpoint.href, version, original.raw)
        // A stored pin must match this payload and be disabled, otherwise require throws; when it
        // does, null means nothing to write.
        records.singleOrNull { it.type == "local.contact.resource" && it.id == id }?.let {
            require(it.payload == payload && !it.enabled)
            return null
        }
        return CollectionRecord("local.contact.resource", id, payload, enabled = false)
    }
}
