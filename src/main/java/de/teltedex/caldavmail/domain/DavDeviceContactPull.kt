/*
 * These functions decide whether contact pull operations on an address-book binding are
 * consistent. The central one decodes the operation's pull reference and checks it against the
 * binding's source, contact setup, operations and mappings, throwing on the first mismatch. It
 * checks one of three cases: a missing native contact, a recovery, or an ordinary pull. The other
 * predicates reuse these checks or similar ones inside runCatching, so any thrown exception
 * becomes false.
 */
package de.teltedex.caldavmail.domain

/**
 * The first decoded payload field must be one of six version tags. An empty field list yields
 * null, which is not in the set, and a decoding exception also yields false.
 */
fun DavDeviceOperation.isContactPull(): Boolean = runCatching {
    CollectionFields.decode(payloadReference.contactOperationPayload()).firstOrNull() in setOf(
        "dav-contact-pull-v1", "dav-contact-pull-v2", "dav-contact-pull-v3",
        "dav-contact-pull-v4", "dav-contact-pull-v5", "dav-contact-pull-v6",
    )
}.getOrDefault(false)

/** Validates a contact pull operation against the binding state and returns its decoded reference. */
fun davDeviceContactPull(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): DavDeviceContactPullReference {
    require(binding.source.kind == DavDeviceKind.ADDRESS_BOOK)
    val setup = requireNotNull(binding.contactSetup())
    val reference = DavDeviceContactPullReference.decode(operation.payloadReference)
    require(reference.source == binding.source && reference.repositoryScope == setup.repositoryScope &&
        reference.bookId == setup.bookId && reference.username == setup.username &&
        reference.contactId == operation.entityKey)
    // A target digest of "deleted" requires PULL_DELETE; every other digest requires PULL_UPSERT.
    require(operation.kind == if (reference.targetDigest == "deleted")
        DavDeviceOperationKind.PULL_DELETE else DavDeviceOperationKind.PULL_UPSERT)
    require(operation.origin in setOf(
        DavDeviceOperationOrigin.INITIAL_SEED, DavDeviceOperationOrigin.USER_CHANGE))
    // With no before snapshot, the expected provider version must be the empty string.
    require(
        operation.expectedRemoteVersion == reference.remoteVersion &&
            operation.expectedProviderVersion == reference.before?.candidate?.nativeRevision.orEmpty(),
    )
    // A pull created as a follow-up of a source-only push must match its confirmed parent.
    if (reference.sourceCreateOperationId.isNotEmpty()) {
        // single throws if no operation, or more than one, has the parent id, so either case fails
        // validation.
        val parent = binding.operations.single { it.id == reference.sourceCreateOperationId }
        val source = DavDeviceContactPushReference.decode(parent.payloadReference)
        require(parent.state == DavDeviceOperationState.CONFIRMED &&
            (parent.kind == DavDeviceOperationKind.PUSH_UPSERT ||
                (reference.missingNative != null && parent.kind == DavDeviceOperationKind.PUSH_DELETE)) &&
            parent.origin == DavDeviceOperationOrigin.USER_CHANGE &&
            parent.entityKey == operation.entityKey && source.sourceOnly &&
            (source.proposedCardDigest != "deleted" || reference.missingNative != null) &&
            source.source == reference.source && source.repositoryScope == reference.repositoryScope &&
            source.bookId == reference.bookId && source.username == reference.username &&
            source.contactId == reference.contactId)
        require(reference.missingNative == source.missingNative && (
            reference.missingNative == null ||
                source.reviewMappingDigest == reference.previousMappingDigest))
    }
    // singleOrNull gives null both when no mapping matches and when several do, so duplicate
    // mappings count as no mapping.
    val mapping = binding.mappings.singleOrNull { it.entityKey == reference.contactId }
    // In the missing-native case a mapping must point at the native raw id and there must be no
    // before snapshot. Its early return skips the recovery and ordinary checks below.
    reference.missingNative?.let { native ->
        requireNotNull(mapping)
        require(reference.previousMappingDigest == mapping.davDeviceContactMappingDigest() &&
            mapping.providerId == native.rawId.toString())
        require(reference.before == null && reference.previousSourceDeleted ==
            DavDeviceContactSourceCheckpoint.fromMapping(mapping).sourceDeleted)
        if (reference.recovery) binding.davDeviceContactReplacementParent(operation) else {
            require(reference.sourceCreateOperationId.isNotEmpty())
        }
        return reference
    }
    if (reference.recovery) {
        val parent = binding.davDeviceContactReplacementParent(operation)
        require(reference.previousMappingDigest == mapping?.davDeviceContactMappingDigest().orEmpty())
        require(reference.previousSourceDeleted ==
            (mapping?.let { DavDeviceContactSourceCheckpoint.fromMapping(it).sourceDeleted } ?: false))
        // toLong throws on a non-numeric provider id, which fails validation. For example, a
        // providerId of "42" requires the before candidate's rawId to be 42. Without a mapping,
        // the parent's raw id is used, and it may be null.
        val recoveredTarget = mapping?.providerId?.toLong()
            ?: davDeviceContactParentRawId(parent)
        require(reference.before?.candidate?.rawId == recoveredTarget)
        // A local discard is only accepted when neither a mapping nor a recovered target exists.
        require(!(reference.localDiscard && (mapping != null || recoveredTarget != null)))
        return reference
    }
    require(operation.contactReplacement() == null)
    val before = reference.before
    if (before == null) {
        require(mapping == null)
    } else {
        requireNotNull(mapping)
        require(mapping.davDeviceContactMappingDigest() == reference.previousMappingDigest)
        val base = DavDeviceContactSourceCheckpoint.fromMapping(mapping)
        // The stored checkpoint must agree with the reference's href, deletion flag and, for a
        // non-deleted source, its card digest. A reviewed native or agreed deletion only needs
        // matching raw ids; otherwise the whole native snapshot must equal before.
        require(base.source == reference.source && base.href == reference.href &&
            base.sourceDeleted == reference.previousSourceDeleted &&
            (reference.previousSourceDeleted || base.sourceDigest == reference.previousCardDigest) &&
            if (reference.reviewedNative || reference.agreedDeletion) {
                base.native.candidate?.rawId == before.candidate?.rawId
            } else {
                base.native == before
            })
    }
    return reference
}

fun davDeviceContactPullCanStart(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = runCatching {
    davDeviceContactPull(binding, operation)
    // Seed pulls run only while seeding is unfinished, and a delete is allowed there only as a
    // recovery.
    if (operation.origin == DavDeviceOperationOrigin.INITIAL_SEED) {
        binding.phase == DavDevicePhase.SEEDING && !binding.initialSeedComplete &&
            (operation.kind == DavDeviceOperationKind.PULL_UPSERT ||
                DavDeviceContactPullReference.decode(
                    operation.payloadReference,
                ).recovery)
    } else {
        // User-change pulls need an active, seeded binding. With DEVICE_TO_DAV direction, only
        // follow-ups of a source create, reviewed natives or agreed deletions may start.
        binding.phase == DavDevicePhase.ACTIVE && binding.initialSeedComplete &&
            (binding.direction != DavDeviceDirection.DEVICE_TO_DAV ||
                DavDeviceContactPullReference.decode(
                    operation.payloadReference,
                ).let {
                    it.sourceCreateOperationId.isNotEmpty() ||
                        it.reviewedNative || it.agreedDeletion
                })
    }
}.getOrDefault(false)

/** True when [next] only confirms the dispatching source-create push and adds its prepared pull. */
fun davDeviceContactSourceCreateHandoff(
    expected: DavDeviceBinding,
    next: DavDeviceBinding,
): Boolean = runCatching {
    require(expected.source.kind == DavDeviceKind.ADDRESS_BOOK)
    // Exactly one operation id must be new in next; zero or several make single throw, so the
    // result is false.
    val added = next.operations.filter { candidate -> expected.operations.none { it.id == candidate.id } }.single()
    val pull = DavDeviceContactPullReference.decode(added.payloadReference)
    val parent = expected.operations.single { it.id == pull.sourceCreateOperationId }
    require(parent.state == DavDeviceOperationState.DISPATCHING && added.state == DavDeviceOperationState.PREPARED)
    require(added.generation == expected.generation && added.canDispatch(next))
    // Any other difference fails the equality. For example, expected revision 7 needs next
    // revision 8, with the parent confirmed and the new pull appended last.
    next == expected.copy(
        revision = expected.revision + 1,
        operations = expected.operations.map {
            if (it.id == parent.id) {
                it.copy(state = DavDeviceOperationState.CONFIRMED)
            } else it
        } + added,
    )
}.getOrDefault(false)

fun davDeviceContactPullKeepsPhoto(
    binding: DavDeviceBinding,
    reference: DavDeviceContactPullReference,
    original: VCardDocument,
): Boolean {
    val before = reference.before
    if (before == null) return false
    // A recovery without a previous mapping keeps the photo when the source photo still matches
    // the before candidate's photo.
    if (reference.recovery && reference.previousMappingDigest.isEmpty()) {
        return original.davDeviceContactSourcePhotoDigest() == before.candidate.photoDigest
    }
    if (before.deleted) return false
    val current = original.davDeviceContactSourcePhotoDigest()
    // Without a native review, the photo is kept only if the source photo is unchanged since the
    // previous pull.
    if (!reference.reviewedNative) return current == reference.previousPhotoDigest
    if (current == before.candidate.photoDigest) return true
    // A reviewed native also keeps the photo when the source is unchanged and the before photo
    // still equals the checkpoint's native photo. single throws if there is not exactly one
    // mapping for the contact.
    val checkpoint = DavDeviceContactSourceCheckpoint.fromMapping(
        binding.mappings.single { it.entityKey == reference.contactId },
    )
    return current == reference.previousPhotoDigest &&
        before.candidate.photoDigest == checkpoint.native.candidate?.photoDigest
}

/** Compares two disabled contact card records, accepting both pull drafts and legacy "card-v1" payloads. */
fun sameDavDeviceContactPullData(
    old: CollectionRecord,
    next: CollectionRecord,
): Boolean = runCatching {
    require(old.type == "contact.card" && next.type == "contact.card" &&
        old.id == next.id && !old.enabled && !next.enabled)
    val oldPull = DavDeviceContactPullDraft.decodeOrNull(old.payload)
    val nextPull = DavDeviceContactPullDraft.decodeOrNull(next.payload)
    // At least one side must be a pull draft, and every draft present must be a deletion.
    require(oldPull != null || nextPull != null)
    require(oldPull == null || oldPull.targetDigest == "deleted")
    require(nextPull == null || nextPull.targetDigest == "deleted")
    val oldLegacy = CollectionFields.decode(old.payload)
    val nextLegacy = CollectionFields.decode(next.payload)
    // A side without a draft must be a legacy list of exactly three fields: tag, book id and raw
    // card. For example, a legacy old ["card-v1", b, r] matches a next draft with bookId b and raw
    // r; two drafts must also be fully equal.
    require(oldPull != null || (oldLegacy.size == 3 && oldLegacy[0] == "card-v1"))
    require(nextPull != null || (nextLegacy.size == 3 && nextLegacy[0] == "card-v1"))
    (oldPull?.bookId ?: oldLegacy[1]) == (nextPull?.bookId ?: nextLegacy[1]) &&
        (oldPull?.raw ?: oldLegacy[2]) == (nextPull?.raw ?: nextLegacy[2]) &&
        (oldPull == null || nextPull == null || oldPull == nextPull)
}.getOrDefault(false)
