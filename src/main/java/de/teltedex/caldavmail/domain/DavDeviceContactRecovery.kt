/*
 * Keeps the bookkeeping for address-book operations inside a device binding. It marks a
 * dispatching contact operation as not applied, unwraps replacement payloads, and decides whether
 * one operation supersedes or may replace a suspended one. The transition checks compare the
 * binding before and after a proposed change. They return true only when the sole difference is a
 * revision bump by one plus one appended operation of the allowed shape. runCatching turns any
 * failed require, single or decode into false. A replacement finds its parent by the parent's
 * digest, taken with the parent's state set back to the state recorded on the edge.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * The loop re-reads the binding and starts over whenever replace throws DavDeviceBindingChanged.
 * NonCancellable lets it finish even if the caller is cancelled. It returns quietly when the
 * binding or operation is gone, when singleOrNull finds the id twice, or when the operation is no
 * longer DISPATCHING.
 */
internal suspend fun recordDavDeviceContactNotApplied(
    bindings: EncryptedDavDeviceBindings,
    bindingId: String,
    operation: DavDeviceOperation
) = withContext(NonCancellable) { while (true) {
    val binding = bindings.get(bindingId) ?: return@withContext
    require(binding.source.kind == DavDeviceKind.ADDRESS_BOOK)
    val current = binding.operations.singleOrNull { it.id == operation.id } ?: return@withContext
    // The stored operation must equal the caller's copy in every field except state. A different
    // operation reusing the id fails here instead of being overwritten.
    require(current.copy(state = operation.state) == operation)
    if (current.state != DavDeviceOperationState.DISPATCHING) return@withContext
    // The revision moves up by one together with the state change; for example, revision 4 is
    // written as 5.
    val revisioned = binding.copy(revision = binding.revision + 1L)
    val next = revisioned.copy(
        operations = revisioned.operations.map { if (it.id == operation.id) {
            it.copy(state = DavDeviceOperationState.NOT_APPLIED)
        } else it }
    )
    try {
        bindings.replace(binding, next)
        return@withContext
    } catch (changed: DavDeviceBindingChanged) {
    }
} }

/**
 * A payload wrapped in a replacement is unwrapped to its inner payload. Anything that does not
 * decode as a replacement is returned unchanged.
 */
internal fun contactOperationPayload(raw: String): String =
    DavDeviceContactReplacement.decodeOrNull(raw)?.payload ?: raw

/** The extension form the pull and push-reference decoders call. */
@JvmName("contactOperationPayloadForm")
internal fun String.contactOperationPayload(): String = contactOperationPayload(this)

internal fun DavDeviceOperation.contactReplacement(): DavDeviceContactReplacement? =
    DavDeviceContactReplacement.decodeOrNull(payloadReference)

// A suspended contact operation is superseded once another operation names it
// as replacement parent with a matching digest.
internal fun davDeviceContactSuperseded(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation
): Boolean = binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
    operation.state == DavDeviceOperationState.SUSPENDED &&
    binding.operations.any { current ->
    val edge = current.contactReplacement()
    // The digest covers the operation with its state set back to edge.previousState. So a parent
    // that was PREPARED when the edge was made and is SUSPENDED now still matches, while any other
    // changed field breaks the match.
    edge != null &&
        edge.parentId == operation.id &&
        edge.parentDigest == calendarOriginalDigest(
        operation.copy(state = edge.previousState).encode().encodeToByteArray()
    )
}

/** The extension form the repository code calls. */
@JvmName("davDeviceContactSupersededForm")
internal fun DavDeviceBinding.davDeviceContactSuperseded(operation: DavDeviceOperation): Boolean =
    davDeviceContactSuperseded(this, operation)

/**
 * An operation counts only if currentContactOperation accepts it, it is not CONFIRMED and no
 * replacement has superseded it.
 */
internal fun DavDeviceBinding.hasUnsettledContactOperations(): Boolean = operations.any {
    currentContactOperation(this, it) &&
        it.state != DavDeviceOperationState.CONFIRMED &&
        !davDeviceContactSuperseded(this, it)
}

/** The extension form the pull checks call. */
@JvmName("davDeviceContactReplacementParentForm")
internal fun DavDeviceBinding.davDeviceContactReplacementParent(operation: DavDeviceOperation): DavDeviceOperation =
    davDeviceContactReplacementParent(this, operation)

// Returns the suspended parent the replacement points at, requiring that it can still be replaced.
internal fun davDeviceContactReplacementParent(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation
): DavDeviceOperation {
    // Both requireNotNull and single throw, single when the parent id is missing or appears more
    // than once, just like a failing require below.
    val edge = requireNotNull(operation.contactReplacement())
    val parent = binding.operations.single { it.id == edge.parentId }
    require(
        currentContactOperation(binding, parent) &&
            currentContactOperation(binding, operation) &&
            parent.state == DavDeviceOperationState.SUSPENDED &&
            parent.entityKey == operation.entityKey &&
            parent.kind in setOf(
            DavDeviceOperationKind.PUSH_UPSERT,
            DavDeviceOperationKind.PUSH_DELETE,
            DavDeviceOperationKind.PULL_UPSERT,
            DavDeviceOperationKind.PULL_DELETE
        ) &&
            edge.parentDigest == calendarOriginalDigest(
            parent.copy(state = edge.previousState).encode().encodeToByteArray()
        ) &&
            operation.origin in setOf(
            DavDeviceOperationOrigin.USER_CHANGE,
            DavDeviceOperationOrigin.INITIAL_SEED
        ) &&
            operation.generation <= binding.generation &&
            binding.provider != null &&
            binding.operations.none {
            // Apart from the replacement and its parent, no other current, unconfirmed and
            // unsuperseded operation may target the same contact.
            it.id != operation.id &&
                it.id != parent.id &&
                it.entityKey == operation.entityKey &&
                it.state != DavDeviceOperationState.CONFIRMED &&
                currentContactOperation(binding, it) &&
                !davDeviceContactSuperseded(binding, it)
        }
    )
    return parent
}

/**
 * Reads the raw contact id the payload recorded for the native contact before the change. Pushes
 * read the native context, pulls read their before state, and other kinds decode an ack payload
 * after unwrapping any replacement. The result is null where a push or pull reference lacks that
 * part.
 */
internal fun davDeviceContactParentRawId(operation: DavDeviceOperation): Long? = when (operation.kind) {
    DavDeviceOperationKind.PUSH_UPSERT,
    DavDeviceOperationKind.PUSH_DELETE ->
        DavDeviceContactPushReference.decode(operation.payloadReference).nativeContext?.candidate?.rawId

    else -> if (operation.isContactPull()) {
        DavDeviceContactPullReference.decode(operation.payloadReference).before?.candidate?.rawId
    } else {
        DavDeviceContactAckPayload.decode(contactOperationPayload(operation.payloadReference)).before.candidate.rawId
    }
}

internal fun davDeviceContactReplacementTransition(
    before: DavDeviceBinding,
    next: DavDeviceBinding
): Boolean = runCatching {
    require(before.source.kind == DavDeviceKind.ADDRESS_BOOK)
    // single demands exactly one operation with a new id, so adding none or two makes the check
    // false.
    val added = next.operations.filter { after -> before.operations.none { it.id == after.id } }.single()
    val edge = requireNotNull(added.contactReplacement())
    val parent = before.operations.single { it.id == edge.parentId }
    require(
        !davDeviceContactSuperseded(before, parent) &&
            parent.state == edge.previousState &&
            added.state == DavDeviceOperationState.PREPARED &&
            added.canDispatch(next)
    )
    // The parent keeps its place in the list, so the added operation must come last for the
    // equality below to hold.
    val destination = before.operations.map {
        if (it.id == parent.id) it.copy(state = DavDeviceOperationState.SUSPENDED) else it
    }
    // Any other difference, such as a changed mapping or a revision raised by two, yields false.
    next == before.copy(
        revision = before.revision + 1L,
        operations = destination + added
    )
}.getOrDefault(false)

/**
 * Checks that a recovery push may start. The operation must be a valid replacement of its
 * suspended parent, and the push reference must agree with the binding's contact setup, mapping
 * and native contact.
 */
internal fun davDeviceContactRecoveryPushCanStart(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    reference: DavDeviceContactPushReference
): Boolean = runCatching { val parent = davDeviceContactReplacementParent(binding, operation)
require(
        binding.phase == DavDevicePhase.ACTIVE &&
            binding.initialSeedComplete &&
            operation.origin == DavDeviceOperationOrigin.USER_CHANGE
    )
val setup = requireNotNull(binding.contactSetup())
// A proposed card digest of "deleted" requires PUSH_DELETE and any other digest PUSH_UPSERT. With
// no mapping, the reference's mapping digest must be empty.
require(
        reference.recovery &&
            reference.source == binding.source &&
            reference.repositoryScope == setup.repositoryScope &&
            reference.bookId == setup.bookId &&
            reference.username == setup.username &&
            reference.contactId == operation.entityKey &&
            operation.kind == when { reference.proposedCardDigest == "deleted" ->
                DavDeviceOperationKind.PUSH_DELETE
                else -> DavDeviceOperationKind.PUSH_UPSERT
            } &&
            operation.expectedProviderVersion == reference.nativeContext?.candidate?.nativeRevision.orEmpty() &&
            reference.reviewSourceAbsent ==
            operation.expectedRemoteVersion.isEmpty() &&
            reference.reviewMappingDigest ==
            binding.mappings.singleOrNull { it.entityKey == operation.entityKey }
            ?.let(::davDeviceContactMappingDigest).orEmpty()
    )
val mapping = binding.mappings.singleOrNull { it.entityKey == operation.entityKey }
// The mapping's provider id takes precedence, and the parent's recorded raw id is used only
// without a mapping. A non-numeric provider id makes toLong throw, which yields false.
val raw = mapping?.providerId?.toLong() ?: davDeviceContactParentRawId(parent)
// When the native contact is missing, a mapping is needed, the native context must be null and the
// raw ids must match. Otherwise the native context's raw id must equal raw, with both null
// allowed, and a non-null id must belong to this binding.
require(
        reference.missingNative?.let { missing ->
            mapping != null &&
                reference.nativeContext == null &&
                raw != null &&
                missing.rawId == raw
        } ?: (reference.nativeContext?.candidate?.rawId == raw &&
            (raw == null || reference.nativeContext?.candidate?.bindingId == binding.id))
    )
// The chosen raw id may not already be mapped to a different contact.
require(binding.mappings.none { it.entityKey != operation.entityKey && it.providerId == raw?.toString() })
true }.getOrDefault(false)

internal fun davDeviceContactPausedReviewTransition(
    before: DavDeviceBinding,
    next: DavDeviceBinding
): Boolean = runCatching { require(
    before.source.kind == DavDeviceKind.ADDRESS_BOOK &&
        before.phase == DavDevicePhase.ACTIVE &&
        before.initialSeedComplete
)
val added = next.operations.filter { after -> before.operations.none { it.id == after.id } }.single()
require(
    added.state == DavDeviceOperationState.SUSPENDED &&
        added.isContactPull() &&
        added.contactReplacement() == null
)
val reference = DavDeviceContactPullReference.decode(added.payloadReference)
require(
    reference.reviewedNative &&
        !reference.recovery &&
        !reference.agreedDeletion &&
        added.kind == DavDeviceOperationKind.PULL_UPSERT
)
// The reviewed pull may be added only when no other open operation exists for that contact.
require(
    before.operations.none {
        it.entityKey == added.entityKey &&
            currentContactOperation(before, it) &&
            it.state != DavDeviceOperationState.CONFIRMED &&
            !davDeviceContactSuperseded(before, it)
    }
)
// With a missing native contact, the reference must match the setup and the existing mapping, and
// must carry the binding's generation. Otherwise the added operation, treated as PREPARED, must be
// dispatchable against the earlier binding. The let block yields Unit, so the elvis branch runs
// only when missingNative is null.
reference.missingNative?.let { missing ->
    val mapping = before.mappings.single { it.entityKey == added.entityKey }
    val setup = requireNotNull(before.contactSetup())
    require(
        reference.source == before.source &&
            reference.repositoryScope == setup.repositoryScope &&
            reference.bookId == setup.bookId &&
            reference.username == setup.username &&
            reference.contactId == added.entityKey &&
            reference.previousMappingDigest == davDeviceContactMappingDigest(mapping) &&
            missing.rawId.toString() == mapping.providerId &&
            added.generation == before.generation &&
            added.expectedProviderVersion.isEmpty() &&
            added.expectedRemoteVersion == reference.remoteVersion
    )
} ?: require(
    added.copy(state = DavDeviceOperationState.PREPARED).canDispatch(before)
)
// The added operation is appended unchanged after the existing ones, with the revision raised by
// one.
next == before.copy(
    revision = before.revision + 1L,
    operations = before.operations + added
) }.getOrDefault(false)

// True when the contact has no mapping left and a confirmed recovery pull recorded its deletion.
internal fun davDeviceContactLocalDiscardConfirmed(
    binding: DavDeviceBinding,
    contactId: String
): Boolean = binding.mappings.none { it.entityKey == contactId } && binding.operations.any {
    // Operations of other contacts, unconfirmed ones and non-pulls are skipped before any payload
    // is decoded.
    if (it.entityKey != contactId ||
        it.state != DavDeviceOperationState.CONFIRMED || !it.isContactPull()
    ) {
        return@any false
    }
    DavDeviceContactPullReference.decode(it.payloadReference).let { reference ->
        reference.recovery &&
            reference.noSourceResource &&
            reference.targetDigest == "deleted"
    }
}
