/*
 * Validates administration pull operations that acknowledge contact changes on an address-book
 * binding. Each check compares the acknowledgement payload, the mapping's source checkpoint and,
 * for ECHO and RETAIN_LATER modes, the confirmed parent push operation. davDeviceContactAck throws
 * on any mismatch and otherwise returns the decoded payload with its checkpoint.
 * davDeviceContactAckCanStart turns that into a boolean, and only on an active, seeded binding of
 * the same generation. The remaining helpers compare vCards, photo digests and linked text fields
 * against a readback.
 */
package de.teltedex.caldavmail.domain

/**
 * Equal when every field except nativeRevision matches, because the copy takes the other
 * candidate's revision before data-class equality runs.
 */
internal fun DavDeviceContactCandidate.sameData(other: DavDeviceContactCandidate): Boolean =
    copy(nativeRevision = other.nativeRevision) == other

/**
 * Digest of the mapping's encoded text, which davDeviceContactAck compares to the payload's
 * mappingDigest so that an acknowledgement only applies to the mapping state it was made for.
 */
internal fun davDeviceContactMappingDigest(mapping: DavDeviceMapping): String =
    calendarOriginalDigest(mapping.encode().encodeToByteArray())

/** The extension form the pull checks call. */
@JvmName("davDeviceContactMappingDigestForm")
internal fun DavDeviceMapping.davDeviceContactMappingDigest(): String = davDeviceContactMappingDigest(this)

/**
 * Returns the decoded payload and checkpoint only when every check passes; otherwise a require,
 * single or error call throws.
 */
internal fun davDeviceContactAck(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation
): Pair<DavDeviceContactAckPayload, DavDeviceContactSourceCheckpoint> {
    require(
        binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
            binding.contactSetup() != null
    )
    require(
        operation.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
            operation.kind in setOf(
                DavDeviceOperationKind.PULL_UPSERT,
                DavDeviceOperationKind.PULL_DELETE
            )
    )
    val ack = DavDeviceContactAckPayload.decode(operation.payloadReference)
    // single throws unless exactly one mapping has the operation's entity key.
    val mapping = binding.mappings.single { it.entityKey == operation.entityKey }
    require(davDeviceContactMappingDigest(mapping) == ack.mappingDigest)
    val source = DavDeviceContactSourceCheckpoint.fromMapping(mapping)
    val setup = requireNotNull(binding.contactSetup())
    require(
        source.source == binding.source &&
            source.repositoryScope == setup.repositoryScope &&
            source.bookId == setup.bookId &&
            source.username == setup.username &&
            source.operationId == ack.parentId
    )
    // The payload's before-state must belong to this binding and name the same raw contact as the
    // checkpoint, with the provider revision the operation expects. The operation's expected
    // remote version must also equal the checkpoint's.
    require(
        ack.before.candidate.bindingId == binding.id &&
            ack.before.candidate.rawId == source.native.candidate.rawId &&
            ack.before.candidate.nativeRevision ==
                operation.expectedProviderVersion &&
            operation.expectedRemoteVersion == source.remoteVersion
    )
    // PULL_DELETE is allowed exactly when the source is deleted, and PULL_UPSERT exactly when it
    // is not.
    require((operation.kind == DavDeviceOperationKind.PULL_DELETE) == source.sourceDeleted)
    when (ack.mode) {
        // TRACK has no push parent: nothing may be deleted, the data must match apart from
        // revision, and parentId must not name a push operation on this binding.
        DavDeviceContactAckMode.TRACK -> {
            require(!source.sourceDeleted && !ack.before.deleted)
            require(ack.before.candidate.sameData(source.native.candidate))
            require(
                binding.operations.none {
                    it.id == ack.parentId && it.kind in setOf(
                        DavDeviceOperationKind.PUSH_UPSERT, DavDeviceOperationKind.PUSH_DELETE
                    )
                }
            )
        }
        else -> {
            // Every other mode needs exactly one parent, and it must be confirmed, in the same
            // generation, on the same entity, and a push.
            val parent = binding.operations.single { it.id == ack.parentId }
            require(
                parent.state == DavDeviceOperationState.CONFIRMED && parent.generation ==
                    operation.generation && parent.entityKey == operation.entityKey &&
                    parent.kind in setOf(DavDeviceOperationKind.PUSH_UPSERT, DavDeviceOperationKind.PUSH_DELETE)
            )
            // The push reference must name the same source, scope, book, user, contact and native
            // context as the checkpoint.
            val push = DavDeviceContactPushReference.decode(parent.payloadReference)
            require(
                push.source == source.source && push.repositoryScope ==
                    source.repositoryScope && push.bookId == source.bookId &&
                    push.username == source.username && push.contactId == source.contactId &&
                    push.nativeContext == source.native
            )
            require(
                parent.expectedProviderVersion ==
                    source.native.candidate.nativeRevision &&
                    (parent.kind == DavDeviceOperationKind.PUSH_DELETE) ==
                        source.sourceDeleted
            )
            when (ack.mode) {
                // ECHO needs the before-state to equal the checkpoint's native state. RETAIN_LATER
                // needs a non-editor push on a live source whose before-state differs.
                DavDeviceContactAckMode.ECHO -> require(ack.before == source.native)
                DavDeviceContactAckMode.RETAIN_LATER -> require(
                    !push.sourceEditor && !source.sourceDeleted &&
                        ack.before != source.native
                )
                else -> error("unreachable")
            }
        }
    }
    return ack to source
}

/**
 * Returns false instead of throwing, because runCatching catches any exception from the checks.
 */
internal fun davDeviceContactAckCanStart(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation
): Boolean = binding.phase == DavDevicePhase.ACTIVE && binding.initialSeedComplete &&
    operation.generation == binding.generation &&
    runCatching { davDeviceContactAck(binding, operation) }.isSuccess

// Compares the sorted encoded properties of both cards, ignoring FN, REV,
// PRODID and PHOTO; photos are compared by their digest instead.
internal fun davDeviceContactSourceEchoSafe(
    proposal: VCardDocument,
    observed: VCardDocument,
    created: Boolean = false
): Boolean {
    // For a created card, the observed UID is copied into the proposal first, so a UID assigned on
    // creation is not counted as a difference.
    val expected = if (created) proposal.withUid(observed.uid) else proposal
    fun comparable(card: VCardDocument): List<String> = card.properties
        .filterNot { it.name in setOf("FN", "REV", "PRODID", "PHOTO") }
        .map { CollectionFields.encode(it.name, it.header, it.value) }
        .sorted()
    return comparable(expected) == comparable(observed) &&
        davDeviceContactSourcePhotoDigest(proposal) ==
        davDeviceContactSourcePhotoDigest(observed)
}

/** Whether admitted source image content remains represented by the readback. */
internal fun davDeviceContactAckKeepsPhoto(
    binding: DavDeviceBinding,
    payload: DavDeviceContactAckPayload,
    source: VCardDocument
): Boolean {
    // A deleted before-state has no photo to keep.
    if (payload.before.deleted) return false
    val digest = davDeviceContactSourcePhotoDigest(source)
    // Exact data protection accepts provider formatting only when the readback
    // is the same supported encoded image, not an arbitrary different photo.
    if (digest == payload.before.candidate.photoDigest) return true
    // Apart from an exact digest match, only ECHO may accept a different digest, and only against
    // the digest recorded on the parent push.
    if (payload.mode != DavDeviceContactAckMode.ECHO) return false
    val parent = binding.operations.single { it.id == payload.parentId }
    val push = DavDeviceContactPushReference.decode(parent.payloadReference)
    return if (push.sourceEditor) {
        push.previousSourcePhotoDigest == digest
    } else {
        // A null derivation digest is rejected outright.
        push.nativeDerivationPhotoDigest != null &&
            push.nativeDerivationPhotoDigest == digest
    }
}

/**
 * requireNotNull throws if the source's text projection yields no linked device fields. Postal
 * labels must match too, using an empty postal list by default.
 */
internal fun davDeviceContactAckTextMatches(
    source: VCardDocument,
    native: VCardDocument,
    postals: List<DavDeviceContactPostal> = emptyList()
): Boolean = requireNotNull(davDeviceContactTextProjection(source).linkedDeviceFields())
    .matchesLinkedDeviceReadback(native.linkedDeviceFields()) &&
    davDeviceContactPostalLabelsMatch(source, native, postals)
