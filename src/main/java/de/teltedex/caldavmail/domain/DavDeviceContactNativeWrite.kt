/*
 * Describes one pending write of a pulled contact into the device's native address book, and
 * checks that it still fits before the provider is touched. validate throws
 * IllegalArgumentException at the first broken rule. It checks the binding, the DISPATCHING
 * operation and the inventory snapshot taken beforehand, then checks the raw row named by rawId.
 * It then compares rawId, sourceId and the vCard with what the binding's contact setup recorded,
 * as either a pull seed or an acknowledgement checkpoint. The photo and metadata flags pass only
 * where those records allow them.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactNativeWrite(
    val binding: DavDeviceBinding,
    val operation: DavDeviceOperation,
    val before: DavDeviceContactInventory,
    val rawId: Long?,
    val sourceId: String,
    val original: VCardDocument?,
    val metadataOnly: Boolean = false,
    val preservePhoto: Boolean = false,
) {
    /**
     * True only for an upsert (original present) whose binding and operation pass the restore
     * authorization; validate then requires the targeted row to be marked deleted = 1.
     */
    val restoresDeletedRaw: Boolean
        get() = original != null && davDeviceContactRestoreAuthorized(binding, operation)
    fun validate() {
        binding.validate()
        require(binding.source.kind == DavDeviceKind.ADDRESS_BOOK && binding.provider != null)
        require(before.bindingId == binding.id && operation.generation == binding.generation)
        // The operation must appear exactly once in the binding and equal this instance; a
        // duplicate id makes singleOrNull return null and fail.
        require(binding.operations.singleOrNull { it.id == operation.id } == operation)
        require(operation.state == DavDeviceOperationState.DISPATCHING)
        // Preparability is checked as if the operation were still PREPARED, since by now it is
        // DISPATCHING.
        require(operation.copy(state = DavDeviceOperationState.PREPARED).canPrepare(binding))
        require(
            operation.kind in setOf(
                DavDeviceOperationKind.PULL_UPSERT,
                DavDeviceOperationKind.PULL_DELETE,
            ),
        )
        require(operation.entityKey.isNotBlank() && operation.entityKey.length <= 512)
        // A delete must carry no card and an upsert must carry one.
        require((original == null) == (operation.kind == DavDeviceOperationKind.PULL_DELETE))
        require(sourceId.isNotBlank() && sourceId.length <= 8192 && sourceId.none { it < ' ' })
        if (rawId != null) {
            // The row must occur once in the snapshot, and its current revision must equal the
            // expected one, so a row changed since planning is rejected.
            val row = requireNotNull(before.rawContacts.singleOrNull { it.id == rawId })
            require(
                operation.expectedProviderVersion ==
                    davDeviceContactNativeRevision(before, rawId),
            )
            // An empty or null sync1/sync2 counts as unclaimed; any other value must match this
            // binding id and entity key.
            val owner = row.text("sync1")
            require(owner.isNullOrEmpty() || owner == binding.id)
            val key = row.text("sync2")
            require(key.isNullOrEmpty() || key == operation.entityKey)
            require(
                when {
                    original == null -> true
                    row.long("deleted") == 0L -> true
                    restoresDeletedRaw -> row.long("deleted") == 1L
                    else -> false
                },
            )
        } else {
            // With no row to target, only an insert with an empty expected version is allowed.
            require(original != null && operation.expectedProviderVersion.isEmpty())
        }
        // No other raw row may already carry this entity key, so an entity never ends up on two
        // rows.
        require(
            before.rawContacts.none {
                (rawId == null || it.id != rawId) && it.text("sync2") == operation.entityKey
            },
        )
        // The projection is discarded; the call runs only for any checks it makes on the card.
        original?.let { davDeviceContactTextProjection(it) }
        // A restore may not be combined with metadata-only or photo-preserving writes.
        require(!(restoresDeletedRaw && (metadataOnly || preservePhoto)))
        val contactSetup = binding.contactSetup()
        if (contactSetup != null && operation.isContactPull()) {
            val seed = davDeviceContactPull(binding, operation)
            // If the seed recorded a missing native contact, requireAbsent checks that record
            // against the snapshot.
            seed.missingNative?.requireAbsent(
                binding,
                operation.entityKey,
                seed.href,
                before,
            )
            require(
                rawId == seed.before?.candidate?.rawId &&
                    sourceId == seed.href,
            )
            // Deletions carry no card, so they are matched against the "deleted" digest.
            val sourceDigest = original?.raw?.let { raw ->
                importedVCardUid(raw)
            } ?: "deleted"
            require(sourceDigest == seed.targetDigest)
            if (metadataOnly || preservePhoto) {
                require(
                    seed.before != null &&
                        original != null &&
                        davDeviceContactPullKeepsPhoto(
                            binding,
                            seed,
                            original,
                        ),
                )
                if (metadataOnly) {
                    val retained = requireNotNull(seed.before.baseline)
                    require(davDeviceContactMetadataOnlyMatches(original, retained))
                }
            }
        } else if (contactSetup != null) {
            // Acknowledgement path: ack pairs the payload with its checkpoint, and a RETAIN_LATER
            // payload cannot be written now.
            val ack = davDeviceContactAck(binding, operation)
            val payload = ack.first
            val checkpoint = ack.second
            require(payload.mode != DavDeviceContactAckMode.RETAIN_LATER)
            require(
                rawId == checkpoint.native.candidate.rawId &&
                    sourceId == checkpoint.href,
            )
            // Unlike the pull path, a delete maps to an empty string here, matching the empty
            // digest expected when checkpoint.sourceDeleted is true.
            val sourceDigest = original?.raw?.let { raw ->
                importedVCardUid(raw)
            }.orEmpty()
            require(
                sourceDigest ==
                    if (checkpoint.sourceDeleted) "" else checkpoint.sourceDigest,
            )
            if (payload.mode == DavDeviceContactAckMode.ECHO && original != null) {
                val parent = binding.operations.single { it.id == payload.parentId }
                val decision = DavDeviceContactPushReference.decode(parent.payloadReference)
                // When the parent push came from the source editor, the flag must equal the
                // keep-photo result; otherwise the photo must be preserved or validation fails
                // with the given message.
                if (decision.sourceEditor) {
                    require(preservePhoto == davDeviceContactAckKeepsPhoto(binding, payload, original))
                } else {
                    require(
                        preservePhoto &&
                            davDeviceContactAckKeepsPhoto(binding, payload, original)
                    ) { "contacts.device_photo_baseline_missing" }
                }
            }
            if (metadataOnly || preservePhoto) {
                val retained = requireNotNull(original)
                // TRACK payloads accept only metadata-only writes and compare text with the
                // baseline's projection and postals; other modes must keep the photo and match via
                // davDeviceContactMetadataOnlyMatches.
                if (payload.mode == DavDeviceContactAckMode.TRACK) {
                    require(metadataOnly)
                } else {
                    require(davDeviceContactAckKeepsPhoto(binding, payload, retained))
                }
                if (metadataOnly) {
                    require(
                        when {
                            payload.mode == DavDeviceContactAckMode.TRACK -> {
                                val baseline = requireNotNull(payload.before.baseline)
                                davDeviceContactAckTextMatches(
                                    retained,
                                    baseline.textProjection(),
                                    baseline.postals,
                                )
                            }
                            else -> davDeviceContactMetadataOnlyMatches(
                                retained,
                                requireNotNull(payload.before.baseline),
                            )
                        },
                    )
                }
            }
            // TRACK also requires metadataOnly when neither flag was set and the block above was
            // skipped.
            require(payload.mode != DavDeviceContactAckMode.TRACK || metadataOnly)
        } else {
            // Without a contact setup there is no seed or checkpoint to justify either flag, so
            // both must be off.
            require(!metadataOnly && !preservePhoto)
        }
    }
}
