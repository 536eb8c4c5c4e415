/*
 * A sync operation for one device binding decides whether it may be prepared or dispatched, and
 * converts itself to and from a nine-field string. Both canPrepare and canDispatch end in the
 * private eligible check, which runs ordered early-return gates: generation and state first, then
 * contact and calendar special cases, then payload and version requirements, and finally rules
 * that depend on the operation's origin. Dispatch adds two exclusions on top of preparation.
 * encode and decode use the same field order through CollectionFields.
 */
package de.teltedex.caldavmail.domain

/**
 * Blank strings in the optional fields mean the value is absent, and eligibility rejects several
 * kinds when they are blank; a "*" in either expected version makes the operation ineligible.
 */
data class DavDeviceOperation(
    val id: String,
    val generation: Long,
    val kind: DavDeviceOperationKind,
    val origin: DavDeviceOperationOrigin,
    val entityKey: String = "",
    val payloadReference: String = "",
    val expectedRemoteVersion: String = "",
    val expectedProviderVersion: String = "",
    val state: DavDeviceOperationState = DavDeviceOperationState.PREPARED
) {
    /**
     * Dispatch is stricter than preparation: both exclusions are checked first and short-circuit,
     * so eligible runs only when neither applies.
     */
    fun canDispatch(binding: DavDeviceBinding): Boolean =
        !isCalendarConnectionReview(this) &&
            !isContactConnection && eligible(binding)

    fun canPrepare(binding: DavDeviceBinding): Boolean =
        eligible(binding)

    private fun eligible(binding: DavDeviceBinding): Boolean {
        // A stale operation, for example generation 3 against a binding at generation 4, or any
        // operation that has left PREPARED, is rejected before any other rule.
        if (generation != binding.generation ||
            state != DavDeviceOperationState.PREPARED
        ) {
            return false
        }
        // Contact connection operations return here and skip every later gate; they depend only on
        // the binding being a released, detached address book.
        if (isContactConnection) {
            return binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
                binding.phase == DavDevicePhase.DETACHED &&
                binding.contactSourceReleased
        }
        // On an address book, an operation is held back while any operation in the binding names
        // it as the parent of a contact replacement.
        if (binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
            binding.operations.any { it.contactReplacement()?.parentId == id }
        ) {
            return false
        }
        // PUSH_FOLLOWING is decided entirely by the following-start rule and never reaches the
        // origin checks.
        if (kind == DavDeviceOperationKind.PUSH_FOLLOWING) {
            return davCalendarFollowingCanStart(binding, this)
        }
        if (binding.source.kind == DavDeviceKind.CALENDAR &&
            davCalendarFollowingBlocksOperation(binding, this)
        ) {
            return false
        }
        // Structural kinds act on the container or calendar as a whole, so they are exempt from
        // the entity key, provider and released-source rules below.
        val structural = kind in
            setOf(
                DavDeviceOperationKind.CREATE_CONTAINER,
                DavDeviceOperationKind.DELETE_CONTAINER,
                DavDeviceOperationKind.CONFIGURE_CALENDAR
            )
        // Once the contact source is released, only structural operations can pass.
        if (binding.contactSourceReleased &&
            !structural
        ) {
            return false
        }
        if (!structural && entityKey.isBlank()) {
            return false
        }
        // These three kinds carry their data by payload reference, so a blank one is rejected.
        if (kind in setOf(
                DavDeviceOperationKind.PULL_UPSERT,
                DavDeviceOperationKind.PUSH_UPSERT,
                DavDeviceOperationKind.CONFIGURE_CALENDAR
            ) && payloadReference.isBlank()
        ) {
            return false
        }
        if (!structural && binding.provider == null) {
            return false
        }
        // The wildcard version is rejected for every kind at this point, before the
        // origin-specific checks.
        if (expectedRemoteVersion == "*" ||
            expectedProviderVersion == "*"
        ) {
            return false
        }
        // If the push reference cannot be decoded, runCatching yields false, so the operation
        // falls through to the later gates instead of failing.
        if (binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
            kind in setOf(
                DavDeviceOperationKind.PUSH_UPSERT,
                DavDeviceOperationKind.PUSH_DELETE
            ) && runCatching {
                DavDeviceContactPushReference.decode(
                    payloadReference
                ).sourceEditor
            }.getOrDefault(false)
        ) {
            return davDeviceContactSourceEditorCanStart(binding, this)
        }
        if (binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
            isContactPull()
        ) {
            return davDeviceContactPullCanStart(binding, this)
        }
        if (binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
            origin == DavDeviceOperationOrigin.ADMINISTRATION &&
            kind in setOf(
                DavDeviceOperationKind.PULL_UPSERT,
                DavDeviceOperationKind.PULL_DELETE
            )
        ) {
            return davDeviceContactAckCanStart(binding, this)
        }
        // An entity that matches a kept calendar resource is blocked unless one of the kept-push,
        // kept-delete, kept-pull-delete or recreation paths accepts it; the key list is rebuilt on
        // each call.
        if (entityKey in binding.calendarKeeps.map {
                davCalendarResourceKey(it.snapshot.resourceId)
            } &&
            !structural &&
            !davCalendarKeptPushCanStart(binding, this) &&
            davCalendarKeptDeleteRequest(binding, this) == null &&
            davCalendarKeptPullDeleteRequest(binding, this) == null &&
            !davCalendarRecreationCanWrite(binding, this)
        ) {
            return false
        }
        // Calendar configuration waits until the kept calendar is ready for the binding's
        // direction.
        if (!binding.keptCalendarReadyForDirection() &&
            kind == DavDeviceOperationKind.CONFIGURE_CALENDAR
        ) {
            return false
        }
        // Configuration also waits while any calendar create is still awaiting its claim.
        if (kind == DavDeviceOperationKind.CONFIGURE_CALENDAR &&
            davCalendarCreatesAwaitingClaim(binding).isNotEmpty()
        ) {
            return false
        }
        // The payload is decoded separately for each of these three checks; an undecodable payload
        // counts as false each time and passes all three.
        if (kind == DavDeviceOperationKind.PULL_UPSERT &&
            runCatching {
                DavDeviceCalendarWritePayload.decode(payloadReference)
                    .retainedByRequestId.isNotEmpty()
            }.getOrDefault(false)
        ) {
            return false
        }
        if (kind == DavDeviceOperationKind.PULL_UPSERT &&
            runCatching {
                DavDeviceCalendarWritePayload.decode(payloadReference)
                    .reviewParentId.isNotEmpty()
            }.getOrDefault(false) &&
            !davCalendarReconnectImportCanStart(binding, this)
        ) {
            return false
        }
        // A tracking-only pull passes only when it comes from a user change and matches a tracking
        // request.
        if (kind == DavDeviceOperationKind.PULL_UPSERT &&
            runCatching {
                DavDeviceCalendarWritePayload.decode(payloadReference)
                    .trackingOnly
            }.getOrDefault(false) &&
            (
                origin != DavDeviceOperationOrigin.USER_CHANGE ||
                    !davCalendarTrackingRequest(binding, this)
                )
        ) {
            return false
        }
        // Final gate: every origin only admits certain kinds in certain binding phases, and any
        // kind that is not listed returns false.
        return when (origin) {
            // Seed pulls are allowed only while seeding is unfinished and the binding is in
            // SEEDING.
            DavDeviceOperationOrigin.INITIAL_SEED ->
                !binding.initialSeedComplete &&
                    binding.phase == DavDevicePhase.SEEDING &&
                    kind == DavDeviceOperationKind.PULL_UPSERT

            DavDeviceOperationOrigin.ADMINISTRATION -> when (kind) {
                DavDeviceOperationKind.PUSH_UPSERT ->
                    davCalendarReconnectUpdateCanWrite(binding, this) &&
                        davCalendarKeptPushCanStart(binding, this)

                DavDeviceOperationKind.PUSH_CREATE ->
                    (
                        davCalendarRecreationCanWrite(binding, this) ||
                            davCalendarReconnectCreateCanWrite(binding, this)
                        ) && davCalendarCreateCanStart(binding, this)

                // An administrative pull needs a seeded calendar in an active, stopping or
                // switching phase, and it must be either a create-claim child or a reconnect
                // import.
                DavDeviceOperationKind.PULL_UPSERT ->
                    binding.source.kind == DavDeviceKind.CALENDAR &&
                        binding.initialSeedComplete &&
                        binding.phase in setOf(
                            DavDevicePhase.ACTIVE,
                            DavDevicePhase.STOPPING,
                            DavDevicePhase.SWITCHING
                        ) &&
                        (
                            davCalendarCreateClaimParent(binding, this) != null ||
                                davCalendarReconnectImportCanStart(binding, this)
                        )

                // A container can only be created before any provider exists.
                DavDeviceOperationKind.CREATE_CONTAINER ->
                    binding.phase == DavDevicePhase.PREPARING &&
                        binding.provider == null

                DavDeviceOperationKind.DELETE_CONTAINER ->
                    binding.phase == DavDevicePhase.STOPPING &&
                        binding.stopAction == DavDeviceStopAction.DELETE

                // Both expected versions are required, and no other operation may block it, as
                // checked below.
                DavDeviceOperationKind.CONFIGURE_CALENDAR ->
                    binding.source.kind == DavDeviceKind.CALENDAR &&
                        binding.provider != null &&
                        binding.phase == DavDevicePhase.SWITCHING &&
                        binding.initialSeedComplete &&
                        expectedProviderVersion.isNotBlank() &&
                        expectedRemoteVersion.isNotBlank() &&
                        binding.operations.none {
                            // Because && binds tighter than ||, another operation blocks this one
                            // if it is a CONFIGURE_CALENDAR of the same generation or if it is
                            // PREPARED or DISPATCHING, whatever its kind.
                            it.id != id && (
                                it.generation == generation &&
                                    it.kind ==
                                    DavDeviceOperationKind
                                        .CONFIGURE_CALENDAR ||
                                    it.state in
                                    setOf(
                                        DavDeviceOperationState.PREPARED,
                                        DavDeviceOperationState.DISPATCHING
                                    )
                                )
                        }

                else -> false
            }

            // User changes need an ACTIVE binding; DAV_TO_DEVICE forbids pushes, and DEVICE_TO_DAV
            // forbids pull deletes.
            DavDeviceOperationOrigin.USER_CHANGE ->
                binding.phase == DavDevicePhase.ACTIVE && when (kind) {
                    DavDeviceOperationKind.PUSH_UPSERT ->
                        binding.direction != DavDeviceDirection.DAV_TO_DEVICE

                    // A create expects no remote version yet, since the remote entity does not
                    // exist, but it needs the provider version it was read from.
                    DavDeviceOperationKind.PUSH_CREATE ->
                        binding.direction != DavDeviceDirection.DAV_TO_DEVICE &&
                            expectedRemoteVersion.isEmpty() &&
                            expectedProviderVersion.isNotBlank() &&
                            davCalendarCreateCanStart(binding, this)

                    // In DEVICE_TO_DAV, a pull upsert passes only as an echo of a known parent or
                    // as a tracking request.
                    DavDeviceOperationKind.PULL_UPSERT ->
                        !(
                            binding.direction ==
                                DavDeviceDirection.DEVICE_TO_DAV &&
                                davCalendarEchoParent(binding, this) ==
                                null &&
                                !davCalendarTrackingRequest(binding, this)
                            )

                    DavDeviceOperationKind.PULL_DELETE ->
                        binding.direction != DavDeviceDirection.DEVICE_TO_DAV &&
                            expectedProviderVersion.isNotBlank() &&
                            expectedProviderVersion != "*"

                    DavDeviceOperationKind.PUSH_DELETE ->
                        binding.direction != DavDeviceDirection.DAV_TO_DEVICE &&
                            expectedRemoteVersion.isNotBlank() &&
                            expectedRemoteVersion != "*"

                    else -> false
                }
        }
    }

    /**
     * The field order here must match the indices used by decode.
     */
    fun encode(): String =
        CollectionFields.encode(
            id,
            generation.toString(),
            kind.name,
            origin.name,
            entityKey,
            payloadReference,
            expectedRemoteVersion,
            expectedProviderVersion,
            state.name
        )

    companion object {
        // An input without exactly nine fields fails require, a non-numeric generation fails
        // toLong, and an unknown enum name fails valueOf; each of these throws instead of
        // returning a partial object.
        fun decode(raw: String): DavDeviceOperation {
            val f = CollectionFields.decode(raw)
            require(f.size == 9)
            return DavDeviceOperation(
                f[0],
                f[1].toLong(),
                DavDeviceOperationKind.valueOf(f[2]),
                DavDeviceOperationOrigin.valueOf(f[3]),
                f[4],
                f[5],
                f[6],
                f[7],
                DavDeviceOperationState.valueOf(f[8])
            )
        }
    }
}
