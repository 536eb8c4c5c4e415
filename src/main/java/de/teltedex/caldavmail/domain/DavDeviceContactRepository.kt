/*
 * Selects pending contact push operations for one repository scope and address book, checks
 * whether a contact push may start, builds new source vCards, and compares stored contact records.
 * Claims come from each owning binding's operations, filtered and then checked against their
 * decoded push reference. The start check decodes the same reference and compares it with the
 * binding's contact setup, mapping and other operations, turning any failure into false.
 */
package de.teltedex.caldavmail.domain

/**
 * Inconsistent data throws instead of being skipped: validate(), the require checks,
 * DavDeviceContactRepositoryHeld, and two claims for one contactId.
 */
internal fun davDeviceContactRepositoryClaims(
    bindings: List<DavDeviceBinding>,
    scope: String,
    book: AddressBook,
    operationId: String? = null,
    includeConfirmed: Boolean = false,
): List<DavDeviceContactRepositoryClaim> {
    // A book without a source yields no claims, whatever the bindings hold.
    book.source ?: return emptyList()
    return bindings.filter(DavDeviceBinding::ownsContactSource).flatMap { binding ->
        binding.validate()
        // Only upserts and deletes that are current and not superseded pass. Confirmed ones pass
        // only with includeConfirmed, and a non-null operationId narrows the result to that one
        // id.
        binding.operations.filter {
            (it.kind == DavDeviceOperationKind.PUSH_UPSERT || it.kind == DavDeviceOperationKind.PUSH_DELETE) &&
                currentContactOperation(binding, it) &&
                !binding.davDeviceContactSuperseded(it) &&
                (includeConfirmed || it.state != DavDeviceOperationState.CONFIRMED) &&
                (operationId == null || it.id == operationId)
        }.mapNotNull { operation ->
            val reference = DavDeviceContactPushReference.decode(operation.payloadReference)
            // A reference naming another source or contact, or an origin other than USER_CHANGE,
            // throws IllegalArgumentException and ends the whole call.
            require(
                reference.source == binding.source &&
                    reference.contactId == operation.entityKey,
            )
            require(
                operation.origin == DavDeviceOperationOrigin.USER_CHANGE,
            )
            // References for another scope or book id are dropped quietly. One with the same scope
            // and book id that still fails matches throws DavDeviceContactRepositoryHeld.
            if (
                reference.repositoryScope != scope ||
                reference.bookId != book.id
            ) {
                return@mapNotNull null
            }
            if (!reference.matches(scope, book)) throw DavDeviceContactRepositoryHeld()
            // The trailing check then requires distinct contact ids across all claims, so an
            // upsert and a delete still pending for one contact make the call throw.
            DavDeviceContactRepositoryClaim(binding, operation, reference)
        }
    }.also { claims ->
        require(claims.map { it.reference.contactId }.distinct().size == claims.size)
    }
}

/**
 * With no device key there are no bindings; otherwise the stored bindings for that key are
 * returned.
 */
internal suspend fun currentDavDeviceContactBindings(): List<DavDeviceBinding> {
    val device =
        defaultDavDeviceContainers().deviceKey
            ?: return emptyList()
    return defaultDavDeviceBindings().list(device)
}

/** The extension form the push-reference code calls. */
@JvmName("davDeviceContactSourceEditorCanStartForm")
internal fun DavDeviceBinding.davDeviceContactSourceEditorCanStart(operation: DavDeviceOperation): Boolean =
    davDeviceContactSourceEditorCanStart(this, operation)

/**
 * runCatching turns every exception into false: a bad reference, a missing setup or context, or a
 * single() that finds zero or several mappings. The reference selects the recovery, source-create
 * or source-editor rule.
 */
internal fun davDeviceContactSourceEditorCanStart(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = runCatching {
    val latestReference =
        DavDeviceContactPushReference.decode(operation.payloadReference)
    val setup = requireNotNull(binding.contactSetup())
    if (latestReference.recovery) {
        davDeviceContactRecoveryPushCanStart(binding, operation, latestReference)
    } else if (latestReference.sourceCreate) {
        // A source create must match the setup, be a USER_CHANGE upsert in the binding's
        // generation with empty expected versions, and have no mapping and no other unconfirmed
        // operation for the contact.
        latestReference.source == binding.source &&
            latestReference.repositoryScope == setup.repositoryScope &&
            latestReference.bookId == setup.bookId &&
            latestReference.username == setup.username &&
            operation.entityKey == latestReference.contactId &&
            operation.origin == DavDeviceOperationOrigin.USER_CHANGE &&
            operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            binding.phase == DavDevicePhase.ACTIVE &&
            binding.initialSeedComplete &&
            binding.provider != null &&
            operation.generation == binding.generation &&
            operation.expectedProviderVersion.isEmpty() &&
            operation.expectedRemoteVersion.isEmpty() &&
            binding.mappings.none {
                it.entityKey == latestReference.contactId
            } &&
            binding.operations.none {
                it.id != operation.id &&
                    it.entityKey ==
                    latestReference.contactId &&
                    it.state != DavDeviceOperationState.CONFIRMED
            }
    } else {
        val reviewContext =
            requireNotNull(
                latestReference
                    .nativeContext,
            )
        // A source edit needs exactly one mapping for the contact.
        val mapping =
            binding.mappings.single {
                it.entityKey == latestReference.contactId
            }
        val remote =
            DavDeviceContactSourceCheckpoint.fromMapping(
                mapping,
            )
        // A non-empty reviewMappingDigest means the review pinned an exact mapping generation.
        // Otherwise the live checkpoint from the mapping is compared.
        val exactReviewedGeneration =
            latestReference
                .reviewMappingDigest
                .isNotEmpty()
        val currentSource =
            if (exactReviewedGeneration) {
                // The pinned digest must equal the mapping's current digest. If the review saw no
                // source, the expected remote version and card digest must both be empty;
                // otherwise both must be filled. The reviewed and current raw ids must also match.
                latestReference
                    .reviewMappingDigest ==
                    davDeviceContactMappingDigest(
                        mapping,
                    ) &&
                    if (
                        latestReference
                            .reviewSourceAbsent
                    ) {
                        operation
                            .expectedRemoteVersion
                            .isEmpty() &&
                            latestReference
                                .expectedCardDigest
                                .isEmpty()
                    } else {
                        operation
                            .expectedRemoteVersion
                            .isNotBlank() &&
                            latestReference
                                .expectedCardDigest
                                .isNotEmpty()
                    } &&
                    reviewContext.candidate
                        .rawId ==
                    remote.native.candidate
                        .rawId
            } else {
                // Without a pinned digest the remote source must not be deleted, its version and
                // digest must equal the expected ones, and its native context must equal the
                // reviewed one.
                !remote.sourceDeleted &&
                    operation.expectedRemoteVersion ==
                    remote.remoteVersion &&
                    latestReference.expectedCardDigest ==
                    remote.sourceDigest &&
                    remote.native ==
                    reviewContext
            }
        // The kind must be PUSH_DELETE exactly when proposedCardDigest is "deleted". The expected
        // provider version must equal the reviewed candidate's nativeRevision.
        latestReference.sourceEditor &&
            latestReference.source == binding.source &&
            latestReference.repositoryScope == setup.repositoryScope &&
            latestReference.bookId == setup.bookId &&
            latestReference.username == setup.username &&
            operation.entityKey == latestReference.contactId &&
            operation.origin ==
            DavDeviceOperationOrigin.USER_CHANGE &&
            binding.phase == DavDevicePhase.ACTIVE &&
            binding.initialSeedComplete &&
            (operation.kind == DavDeviceOperationKind.PUSH_DELETE) ==
            (latestReference.proposedCardDigest == "deleted") &&
            (
                operation.kind ==
                    DavDeviceOperationKind.PUSH_UPSERT ||
                    operation.kind ==
                    DavDeviceOperationKind.PUSH_DELETE
            ) &&
            operation.expectedProviderVersion ==
            reviewContext.candidate.nativeRevision &&
            currentSource
    }
}.getOrDefault(false)

/**
 * Only non-deleted contexts with a baseline and version "3.0" or "4.0" are accepted; anything else
 * throws.
 */
internal fun newDavDeviceContactSourceCard(
    context: DavDeviceContactPushContext,
    photo: String?,
    contactId: String,
    version: String,
): VCardDocument {
    require(!context.deleted && version in setOf("3.0", "4.0"))
    val baseline = requireNotNull(context.baseline)
    // The starting point is a name-only 4.0 card carrying the baseline's native UID, wrapped in a
    // projection with the candidate's ids, revision and digest.
    val nativeAbsent =
        DavDeviceContactBaseline.capture(
            DavDeviceContactProjection(
                context.candidate.bindingId,
                context.candidate.rawId,
                context.candidate.nativeRevision,
                VCardDocument.create(
                    baseline.name,
                    emptyList(),
                    "4.0",
                ).withUid(baseline.nativeUid),
                null,
                emptyList(),
                context.candidate.opaqueDigest,
            ),
        )
    // The merge target uses the requested version and takes contactId as its UID.
    val source =
        VCardDocument.create(
            baseline.name,
            emptyList(),
            version,
        ).withUid(contactId)
    // A null merge result throws with the message key shown.
    return requireNotNull(
        nativeAbsent.mergeFromMetadata(
            source,
            baseline,
            photo,
        ),
    ) { "contacts.unsupported_device_fields" }
}

/**
 * Records with different ids, or either one not a contact.card, never count as the same.
 */
internal fun sameDavDeviceContactData(
    old: CollectionRecord,
    next: CollectionRecord,
): Boolean {
    if (old.type != "contact.card" || next.type != "contact.card" || old.id != next.id) return false
    val oldDraft = DavDeviceContactDraft.decodeOrNull(old.payload)
    val nextDraft = DavDeviceContactDraft.decodeOrNull(next.payload)
    // Each branch depends on which payloads decode as drafts. When both do, the book, raw data,
    // operation id, proposed digest and editor operation must all be equal.
    return when {
        // A plain old record matches a new draft only for a reviewed delete of the same card. The
        // old fields must be ["card-v1", the draft's bookId, the draft's raw], the draft must
        // propose "deleted", and its editor operation's reference must have a non-empty
        // reviewMappingDigest.
        oldDraft == null -> {
            val prior = CollectionFields.decode(old.payload)
            nextDraft != null &&
                nextDraft.editorOperation?.takeIf(String::isNotEmpty)
                    ?.let { encoded -> DavDeviceOperation.decode(encoded) }?.let {
                        prior.size == 3 &&
                            prior[0] == "card-v1" &&
                            prior[1] == nextDraft.bookId &&
                            prior[2] == nextDraft.raw &&
                            nextDraft.proposedDigest ==
                            "deleted" &&
                            DavDeviceContactPushReference
                                .decode(it.payloadReference)
                                .reviewMappingDigest
                                .isNotEmpty()
                    } == true
        }
        // A non-STAGED draft matches a plain record holding ["card-v1", the same bookId, the same
        // raw].
        nextDraft == null ->
            CollectionFields.decode(next.payload).let {
                oldDraft.phase != "STAGED" &&
                    it.size == 3 &&
                    it[0] == "card-v1" &&
                    it[1] == oldDraft.bookId &&
                    it[2] == oldDraft.raw
            }
        else ->
            oldDraft.bookId == nextDraft.bookId &&
                oldDraft.raw == nextDraft.raw &&
                oldDraft.operationId ==
                nextDraft.operationId &&
                oldDraft.proposedDigest ==
                nextDraft.proposedDigest &&
                oldDraft.editorOperation ==
                nextDraft.editorOperation
    }
}
