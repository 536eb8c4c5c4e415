/*
 * Keeps DAV device bindings in SecureTextStorage and checks every change to them against a state
 * machine. An index under one fixed key lists each binding's initial seed and a published flag.
 * Each binding's current state lives under its own per-id key, and read() reconciles that state
 * with the seed. Every public method that touches storage runs under one Mutex held by the
 * companion, so its index reads, binding writes and index rewrites never interleave with another
 * call, across all instances. prepare() creates a binding or finishes publishing one, replace()
 * accepts only the successor states its rules allow, the two forget methods drop a binding from
 * the index before deleting its stored state, and each call that changes storage bumps the changes
 * counter.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds no binding state of its own apart from the changes counter. The index and bindings are
 * read from storage on each call, so two instances over the same storage see each other's writes
 * and share the companion's lock.
 */
class EncryptedDavDeviceBindings(private val storage: SecureTextStorage) {
    /**
     * Counter that rises by one after each call that changes storage, starting at 0. Collectors
     * can watch it to know when to reload, as the value carries nothing beyond that. It belongs to
     * this instance, so a write made through another instance does not move it.
     */
    val changes = MutableStateFlow(0L)

    /**
     * Builds the per-binding storage key. Ids that fail the bindingUuid pattern are rejected with
     * IllegalArgumentException before a key is formed, so reads, writes and deletes for such ids
     * fail instead of touching storage.
     */
    private fun key(id: String): String {
        require(bindingUuid.matches(id))
        return "dav-device-bridge-binding-$id"
    }

    /**
     * Decodes the index into entries and rejects it as a whole when any rule fails: the version
     * header, the entry count, each entry's shape, the seed rules, or the uniqueness of ids and
     * sources. Any failure surfaces as an exception from the public method that called it.
     */
    private suspend fun index(): List<Entry> {
        // No stored index means no binding has been prepared yet, so an empty list is returned
        // rather than an error.
        val serialized = storage.read("dav-device-bridge-index-v1") ?: return emptyList()
        val fields = CollectionFields.decode(serialized)
        // The first field is a version tag, and the German message says the device index is not
        // supported.
        require(fields.firstOrNull() == "dav-device-index-v1") {
            "Nicht unterstütztes DAV-Geräteverzeichnis."
        }
        // One header field plus at most 10000 entries, matching the cap that writeIndex enforces.
        require(fields.size <= 10001)
        val entries =
            fields.drop(1).map { value ->
                val descriptors = CollectionFields.decode(value)
                // Each entry holds exactly two fields, the encoded seed and the published flag, as
                // Entry.encode writes them. The strict boolean parse below accepts only the exact
                // text true or false.
                require(descriptors.size == 2)
                Entry(
                    seed = DavDeviceBinding.decode(descriptors[0]),
                    published = descriptors[1].toBooleanStrict(),
                ).also { entry ->
                    // Only a single prepared address book creation may be stored before publishing.
                    val setup = entry.seed.operations
                    // Seeds without operations are the usual case. A non-empty list must match
                    // exactly the single operation that prepare() builds for a contact setup.
                    if (setup.isNotEmpty()) {
                        require(
                            entry.seed.source.kind == DavDeviceKind.ADDRESS_BOOK &&
                                setup.size == 1 &&
                                setup.single().let {
                                    it.kind == DavDeviceOperationKind.CREATE_CONTAINER &&
                                        it.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
                                        it.state == DavDeviceOperationState.PREPARED &&
                                        it.generation == 1L &&
                                        it.payloadReference.isNotEmpty()
                                },
                        )
                    }
                    // The seed is compared with a fresh binding built from only its own five
                    // constructor arguments. So any other compared property must still hold the
                    // constructor's default, and progress such as phase or revision can live only
                    // under the per-binding key.
                    require(
                        entry.seed ==
                            DavDeviceBinding(
                                id = entry.seed.id,
                                source = entry.seed.source,
                                direction = entry.seed.direction,
                                operations = setup,
                                nativeAccountName = entry.seed.nativeAccountName,
                            )
                    )
                }
            }
        // Ids must be unique across entries, and so must sources, so a lookup by either finds at
        // most one entry.
        require(entries.map { it.seed.id }.distinct().size == entries.size)
        require(entries.map { it.seed.source }.distinct().size == entries.size)
        return entries
    }

    /**
     * Rewrites the whole index in one storage write, so callers always pass the complete new list.
     * The 10000-entry cap keeps the result readable by index(), and the length cap bounds the size
     * of one stored value.
     */
    private suspend fun writeIndex(entries: List<Entry>) {
        require(entries.size <= 10000)
        val serialized =
            CollectionFields.encode(
                "dav-device-index-v1",
                *entries.map { it.encode() }.toTypedArray()
            )
        require(serialized.length <= 32_000_000)
        storage.write("dav-device-bridge-index-v1", serialized)
    }

    /**
     * Returns an entry's current state: the per-binding value when present, otherwise the seed. A
     * missing value is accepted only before publication, when prepare() may have stopped between
     * its index and binding writes. For a published entry it raises IllegalStateException with a
     * German message that the stored state is missing.
     */
    private suspend fun read(entry: Entry): DavDeviceBinding {
        val key = key(entry.seed.id)
        val serialized = storage.read(key)
        if (serialized == null) {
            check(!entry.published) { "Der gespeicherte Zustand der DAV-Gerätezuordnung fehlt." }
            return entry.seed
        }
        // The stored value may evolve through replace(), but its id, source and account name must
        // stay those of the seed. An unpublished entry's value must still equal the seed exactly,
        // because prepare() writes nothing else before publishing.
        return DavDeviceBinding.decode(serialized).also { value ->
            require(
                value.id == entry.seed.id &&
                    value.source == entry.seed.source &&
                    value.nativeAccountName == entry.seed.nativeAccountName
            )
            require(entry.published || value == entry.seed)
        }
    }

    companion object {
        /**
         * Shared by every instance because it lives in the companion. Mutex is not reentrant, so
         * code holding it calls only the private helpers, which never take it, and not the public
         * methods.
         */
        private val lock = Mutex()
        // Operations on the given entity key that no kept-calendar request or recreation still covers.
        fun DavDeviceBinding.commonOperations(key: String): List<DavDeviceOperation> =
            operations.filter { operation ->
                operation.entityKey == key &&
                    operation.kind != DavDeviceOperationKind.PUSH_FOLLOWING &&
                    davCalendarKeptPushRequest(this, operation) == null &&
                    !davCalendarKeptPushCompleted(this, operation) &&
                    davCalendarKeptDeleteRequest(this, operation) == null &&
                    davCalendarKeptPullDeleteRequest(this, operation) == null &&
                    !davCalendarRecreationOperation(this, operation)
            }
    }

    /**
     * Returns the current state of each binding whose seed source has this device key, in index
     * order. A single unreadable binding makes the whole call fail.
     */
    suspend fun list(deviceKey: String): List<DavDeviceBinding> = lock.withLock {
        index()
            .filter { it.seed.source.deviceKey == deviceKey }
            .map { read(it) }
    }

    /**
     * Looks the id up in the index instead of reading its key directly. An id without an index
     * entry therefore yields null even if a stray stored value exists, and an unpublished entry is
     * returned as its seed.
     */
    suspend operator fun get(id: String): DavDeviceBinding? = lock.withLock {
        val entry = index().firstOrNull { it.seed.id == id } ?: return@withLock null
        read(entry)
    }

    /**
     * Returns the binding for a source, creating it if needed. A binding also matches when
     * calendarConnectionSource, applied to its current state, gives this source, which may differ
     * from the seed's source.
     */
    suspend fun prepare(
        source: DavDeviceSource,
        direction: DavDeviceDirection,
        nativeLabel: String,
        contactSetup: DavDeviceContactSetup? = null,
    ): DavDeviceBinding = lock.withLock {
        // The source and any contact setup are validated before the index is read, so invalid
        // input fails without touching storage.
        source.validate()
        if (contactSetup != null) {
            // A contact setup is allowed only for address books; for any other kind the call fails
            // here.
            require(source.kind == DavDeviceKind.ADDRESS_BOOK)
            contactSetup.validate()
        }
        val entries = index()
        // read() runs for each entry whose seed source does not match, until a match is found. An
        // unreadable entry earlier in the index therefore makes prepare() fail.
        val existing = entries.firstOrNull { entry ->
            entry.seed.source == source || calendarConnectionSource(read(entry)) == source
        }
        if (existing != null) {
            val binding = read(existing)
            // A detached binding is never returned; the caller gets DavDeviceBindingDetached
            // instead of a new binding for the same source.
            if (binding.phase == DavDevicePhase.DETACHED) throw DavDeviceBindingDetached()
            // When a contact setup is requested again, the direction must match and the stored
            // setup must be absent or identical. Because && binds tighter than ||, the check
            // passes for any direction when no contact setup is given.
            require(contactSetup == null || binding.direction == direction && binding.contactSetup() in listOf(null, contactSetup))
            // Already published: the stored state is returned as is, with no write and no counter
            // change.
            if (existing.published) return@withLock binding
            // An unpublished match means an earlier prepare() stopped after writing the
            // unpublished index entry. Here read() returned the seed, and writing it and then
            // setting the flag finishes that publication in the same order used for new entries.
            storage.write(key(binding.id), binding.encode())
            writeIndex(entries.map { if (it == existing) it.copy(published = true) else it })
            changes.value += 1
            binding
        } else {
            val id = newCalendarRecordId()
            // Control characters become spaces; a high surrogate left dangling by the cut is dropped.
            val safeName = nativeLabel.trim()
                .take(120)
                .map { if (it < ' ' || it == '\u007f') ' ' else it }
                .joinToString("")
                .trim()
                .let { if (it.lastOrNull()?.isHighSurrogate() == true) it.dropLast(1) else it }
            // With a contact setup, the seed carries one CREATE_CONTAINER operation of generation
            // 1 whose payload is the encoded setup. index() accepts that seed only if the
            // operation's state is PREPARED and the payload is non-empty.
            val setupOperation = contactSetup?.let {
                DavDeviceOperation(
                    id = newCalendarRecordId(),
                    generation = 1,
                    kind = DavDeviceOperationKind.CREATE_CONTAINER,
                    origin = DavDeviceOperationOrigin.ADMINISTRATION,
                    payloadReference = it.encode(),
                )
            }
            // The account name ends with the id in parentheses, so bindings with the same label
            // still differ by their ids. For example, a label of Work, a tab and Cal becomes Work
            // Cal followed by the id in parentheses. A label that cleans up to blank falls back to
            // the morga-dav prefix plus the id.
            val setup = DavDeviceBinding(
                id = id,
                source = source,
                direction = direction,
                operations = listOfNotNull(setupOperation),
                nativeAccountName = if (safeName.isBlank()) "morga-dav-$id" else "$safeName ($id)",
            )
            // Validation runs before any write, so an invalid new binding leaves storage
            // unchanged.
            setup.validate()
            // Publishing takes three writes in this order: the unpublished index entry, the
            // per-binding value, then the index with the flag set. If the process stops after the
            // first write, read() falls back to the seed; after the second, the stored value
            // equals the seed. Either way, the next prepare() for this source completes the job
            // through the existing-entry branch.
            val seed = Entry(setup, false)
            writeIndex(entries + seed)
            storage.write(key(setup.id), setup.encode())
            writeIndex(entries + seed.copy(published = true))
            // The counter moves only after the final index write, so observers see the binding
            // already published.
            changes.value += 1
            setup
        }
    }

    /**
     * Checks that [replacement] is an allowed successor of the stored [expected] binding and
     * persists it. Throws [DavDeviceBindingChanged] when the stored binding no longer matches.
     */
    suspend fun replace(
        expected: DavDeviceBinding,
        replacement: DavDeviceBinding,
    ): DavDeviceBinding = lock.withLock {
        // Optimistic check: the entry must exist, be published and still hold exactly expected.
        // Any difference means another change landed first, and DavDeviceBindingChanged is thrown
        // before any rule is checked.
        val entries = index()
        val target = entries.firstOrNull { entry -> entry.seed.id == expected.id }
            ?: throw DavDeviceBindingChanged()
        if (!target.published) throw DavDeviceBindingChanged()
        if (read(target) != expected) throw DavDeviceBindingChanged()
        // Identity fields stay fixed, and each accepted replacement advances revision by exactly
        // one; for example, expected revision 4 allows only 5. Together with the equality check
        // above, this makes a stale caller fail instead of overwriting.
        require(
            replacement.id == expected.id &&
                replacement.source == expected.source &&
                replacement.nativeAccountName == expected.nativeAccountName &&
                replacement.revision == expected.revision + 1,
        )
        // Computed once and used below to bypass several rules. A step that
        // davDeviceContactConnectionTransition accepts may change phase, generation and operation
        // states in ways the other checks would reject.
        val contactTransition = davDeviceContactConnectionTransition(expected, replacement)
        // An address book with a contact setup that is detached while its contact source is still
        // held may not leave DETACHED. The thrown message is a key, not a sentence.
        if (
            expected.source.kind == DavDeviceKind.ADDRESS_BOOK &&
            expected.contactSetup() != null &&
            expected.phase == DavDevicePhase.DETACHED &&
            !expected.contactSourceReleased &&
            replacement.phase != DavDevicePhase.DETACHED
        ) throw IllegalArgumentException("contacts.device_bridge_pending")
        // contactSourceReleased cannot go from true back to false unless a contact connection
        // transition applies. Setting it needs that transition, or a stopping or detached binding
        // whose replacement changes only the flag and the revision.
        if (expected.contactSourceReleased) {
            require(replacement.contactSourceReleased || contactTransition)
        } else {
            require(
                !replacement.contactSourceReleased || contactTransition || (
                    expected.phase in setOf(DavDevicePhase.STOPPING, DavDevicePhase.DETACHED) &&
                        replacement == expected.copy(
                            revision = expected.revision + 1,
                            contactSourceReleased = true,
                        )
                ),
            )
        }
        // Both flags are reused later. keepTransition relaxes the keep-resource and per-operation
        // checks, and nativeCompletionTransition is the only way a dispatching PUSH_FOLLOWING may
        // become confirmed.
        val keepTransition = davCalendarKeepStateTransition(expected, replacement)
        val nativeCompletionTransition = davCalendarFollowingNativeCompletion(
            expected,
            replacement,
        )
        // A change to calendarKeeps that no named transition explains must be a plain edit: one
        // keep added or one removed, nothing else changed, and only while ACTIVE or while a
        // connection review is open.
        val keepsReplaced = replacement.calendarKeeps == expected.calendarKeeps
        if (!keepsReplaced &&
            !keepTransition &&
            !nativeCompletionTransition &&
            !davCalendarKeptNativeTransition(expected, replacement) &&
            !davCalendarKeptDirectionTransition(expected, replacement) &&
            !davCalendarKeptDeleteCompletion(expected, replacement)
        ) {
            require(
                (
                    expected.phase == DavDevicePhase.ACTIVE ||
                        calendarConnectionReview(expected) != null
                ) && replacement == expected.copy(
                    revision = expected.revision + 1,
                    calendarKeeps = replacement.calendarKeeps,
                ),
            )
            // Keeps are matched by id. Old ids a and b with new ids a, b and c give added c and
            // nothing removed, which passes; swapping b for c gives one of each and fails.
            val added = replacement.calendarKeeps.filter { next ->
                expected.calendarKeeps.none { old -> old.id == next.id }
            }
            val removed = expected.calendarKeeps.filter { old ->
                replacement.calendarKeeps.none { next -> next.id == old.id }
            }
            require(
                (added.size == 1 && removed.isEmpty()) ||
                    (removed.size == 1 && added.isEmpty()),
            )
            // A keep that is already dispatching or confirmed can no longer be withdrawn this way.
            require(
                removed.none { operation ->
                    operation.state == DavDeviceOperationState.DISPATCHING ||
                        operation.state == DavDeviceOperationState.CONFIRMED
                },
            )
            // Keeps present on both sides must stay unchanged in this kind of edit.
            expected.calendarKeeps.forEach { operation ->
                replacement.calendarKeeps.singleOrNull { next -> next.id == operation.id }
                    ?.let { next -> require(next == operation) }
            }
            // A new keep starts PREPARED and must refer to the current generation. It may be added
            // only when no operation has its id and nothing except the connection review is still
            // prepared or dispatching.
            if (added.isNotEmpty()) {
                val operation = added.single()
                require(operation.state == DavDeviceOperationState.PREPARED)
                operation.validate(expected)
                require(
                    operation.snapshot.generation == expected.generation &&
                        expected.operations.none { current ->
                            current.id == operation.id ||
                                (
                                    current.state in setOf(
                                        DavDeviceOperationState.PREPARED,
                                        DavDeviceOperationState.DISPATCHING,
                                    ) &&
                                        current != calendarConnectionReview(expected)
                                )
                        },
                )
            }
        }
        // For each keep that survives, the mappings of its resource must be identical. The
        // resource's ordinary operations, as chosen by commonOperations, must also be unchanged
        // unless keepTransition applies.
        expected.calendarKeeps.filter { current ->
            replacement.calendarKeeps.any { next -> next.id == current.id }
        }.forEach { current ->
            val resourceId = current.snapshot.resourceId
            require(
                expected.mappings.filter { mapping ->
                    mapping.resourceId == resourceId
                } == replacement.mappings.filter { mapping -> mapping.resourceId == resourceId },
            )
            val source = davCalendarResourceKey(resourceId)
            require(
                keepTransition || expected.commonOperations(source) ==
                    replacement.commonOperations(source),
            )
            // Confirmed push requests tied to a keep and not yet completed must each survive
            // unchanged or move on through a reply handoff. This check runs only when at least one
            // keep survives.
            val confirmed = expected.operations.filter { operation ->
                operation.state == DavDeviceOperationState.CONFIRMED &&
                    davCalendarKeptPushRequest(expected, operation) != null &&
                    !davCalendarKeptPushCompleted(expected, operation)
            }
            require(
                confirmed.all { operation ->
                    replacement.operations.any { next ->
                        next == operation ||
                            davCalendarReplyHandoffTransition(
                                expected,
                                operation,
                                next,
                            )
                    }
                },
            )
        }
        // The provider can be set once while it is null; after that it can neither change nor be
        // cleared.
        if (expected.provider != replacement.provider) {
            require(expected.provider == null)
        }
        // Initial seeding cannot be undone. The message matches what require() throws by default.
        if (expected.initialSeedComplete && !replacement.initialSeedComplete) {
            throw IllegalArgumentException("Failed requirement.")
        }
        // Marking seeding complete is tied to the SEEDING to ACTIVE step and to all seed
        // operations having settled.
        if (!expected.initialSeedComplete && replacement.initialSeedComplete) {
            require(
                expected.phase == DavDevicePhase.SEEDING &&
                    replacement.phase == DavDevicePhase.ACTIVE,
            )
            require(davDeviceInitialSeedOperationsSettled(replacement))
        }
        // While STOPPING, the stop action may stay the same or be raised from KEEP to DELETE. That
        // raise must change nothing but the action and the revision.
        val stopRepair =
            expected.phase == DavDevicePhase.STOPPING &&
                replacement.phase == DavDevicePhase.STOPPING
        if (stopRepair) {
            require(
                replacement.stopAction == expected.stopAction ||
                    (
                        expected.stopAction == DavDeviceStopAction.KEEP &&
                            replacement.stopAction == DavDeviceStopAction.DELETE &&
                            replacement.copy(
                                revision = expected.revision,
                                stopAction = expected.stopAction,
                            ) == expected
                    ),
            )
        }
        // A rollback is a SWITCHING to SWITCHING step that either changes the direction or adds a
        // CONFIGURE_CALENDAR whose payload names an operation to roll back. When the direction is
        // unchanged, the payload of each newly added CONFIGURE_CALENDAR is decoded here, so one
        // that cannot be decoded fails the call.
        val directionRollback =
            expected.phase == DavDevicePhase.SWITCHING &&
                replacement.phase == DavDevicePhase.SWITCHING &&
                (
                    expected.direction != replacement.direction ||
                        replacement.operations.any { next ->
                            next.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR &&
                                expected.operations.none { current -> current.id == next.id } &&
                                DavDeviceCalendarDirectionPayload.decode(next.payloadReference)
                                    .rollbackOf.isNotEmpty()
                        }
                    )
        // Other SWITCHING to SWITCHING steps must keep the pending direction.
        if (
            expected.phase == DavDevicePhase.SWITCHING &&
            replacement.phase == DavDevicePhase.SWITCHING &&
            !directionRollback
        ) {
            require(replacement.pendingDirection == expected.pendingDirection)
        }
        // A switching binding carries no inventory revision; the forward switch below clears it.
        if (replacement.phase == DavDevicePhase.SWITCHING) {
            require(replacement.inventoryRevision.isEmpty())
        }
        // Leaving STOPPING for DETACHED is allowed only when the binding is being kept, not
        // deleted. Nothing may still be in flight, including the native steps of keeps.
        if (
            expected.phase == DavDevicePhase.STOPPING &&
            replacement.phase == DavDevicePhase.DETACHED
        ) {
            require(expected.stopAction == DavDeviceStopAction.KEEP)
            require(
                replacement.calendarKeeps.none { request ->
                    request.state == DavDeviceOperationState.DISPATCHING ||
                        request.nativeStep?.state == DavDeviceOperationState.DISPATCHING
                },
            )
            require(
                replacement.operations.none { operation ->
                    operation.state == DavDeviceOperationState.PREPARED ||
                        operation.state == DavDeviceOperationState.DISPATCHING
                },
            )
        }
        // Operations are compared by id: addedOperations holds every operation in replacement
        // whose id expected lacks.
        val oldIds = expected.operations.map { operation -> operation.id }.toSet()
        val addedOperations = replacement.operations.filterNot { operation ->
            operation.id in oldIds
        }
        // This entry into SWITCHING must add exactly one operation, because single() throws unless
        // exactly one is added. Its payload must describe a move from the current direction to
        // the new pendingDirection.
        val directionTransition =
            expected.phase in setOf(DavDevicePhase.ACTIVE, DavDevicePhase.DETACHED) &&
                replacement.phase == DavDevicePhase.SWITCHING
        if (directionTransition) {
            val operation = addedOperations.single()
            val payload = DavDeviceCalendarDirectionPayload.decode(operation.payloadReference)
            require(
                operation.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR &&
                    operation.generation == replacement.generation &&
                    operation.state == DavDeviceOperationState.PREPARED &&
                    operation.canPrepare(replacement),
            )
            require(
                payload.source == expected.source &&
                    payload.previous == expected.direction &&
                    payload.target == replacement.pendingDirection &&
                    !payload.principalUrl.isBlank() &&
                    payload.rollbackOf.isEmpty(),
            )
            // Leaving DETACHED means reconnecting. The payload must start from the account the
            // binding is currently connected to, and the resulting source must not belong to
            // another binding. index() and read() run again here without deadlock, since they
            // never take the lock this call already holds.
            if (expected.phase == DavDevicePhase.DETACHED) {
                val connection = requireNotNull(payload.reconnect)
                require(
                    connection.previousAccountKey ==
                        calendarConnectionSource(expected).accountKey,
                )
                val connectionTarget = expected.source.copy(
                    accountKey = connection.targetAccountKey,
                )
                // No other binding may already use the reconnect target.
                require(
                    index().filterNot { other -> other.seed.id == expected.id }.none { other ->
                        other.seed.source == connectionTarget ||
                            calendarConnectionSource(read(other)) == connectionTarget
                    },
                )
            } else {
                // A switch that starts from ACTIVE may not reconnect.
                require(payload.reconnect == null)
            }
            // Only the switch fields may differ. Phase, generation and revision advance, the
            // pending direction becomes the target, inventory revision and error key are cleared,
            // and the one operation is appended. The direction itself stays until the switch
            // completes.
            require(
                replacement == expected.copy(
                    phase = DavDevicePhase.SWITCHING,
                    generation = expected.generation + 1,
                    revision = expected.revision + 1,
                    pendingDirection = payload.target,
                    inventoryRevision = "",
                    operations = expected.operations + operation,
                    errorKey = "",
                ),
            )
        }
        // Rolling back a confirmed switch. rollbackOf must name exactly one operation in expected:
        // the confirmed, non-rollback switch of this generation from the current direction to the
        // pending one.
        if (directionRollback) {
            val operation = addedOperations.single()
            val payload = DavDeviceCalendarDirectionPayload.decode(operation.payloadReference)
            val parent = expected.operations.single { current ->
                current.id == payload.rollbackOf
            }
            val previous = DavDeviceCalendarDirectionPayload.decode(parent.payloadReference)
            require(
                parent.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR &&
                    parent.state == DavDeviceOperationState.CONFIRMED &&
                    parent.generation == expected.generation &&
                    previous.rollbackOf.isEmpty() &&
                    previous.source == expected.source &&
                    previous.previous == expected.direction &&
                    previous.target == expected.pendingDirection,
            )
            // Unlike the forward switch, the rollback operation must pass canDispatch against the
            // replacement, not canPrepare.
            require(
                operation.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR &&
                    operation.generation == replacement.generation &&
                    operation.state == DavDeviceOperationState.PREPARED &&
                    operation.canDispatch(replacement),
            )
            // The rollback reverses the confirmed switch, including its reconnect.
            require(
                payload.source == expected.source &&
                    payload.previous == previous.target &&
                    payload.target == previous.previous &&
                    payload.setup == previous.setup &&
                    !payload.principalUrl.isBlank() &&
                    payload.principalUrl == previous.principalUrl &&
                    payload.reconnect == previous.reconnect?.let { change ->
                        DavCalendarConnectionChange(
                            change.targetAccountKey,
                            change.previousAccountKey,
                        )
                    } &&
                    payload.previousMarker == davCalendarDirectionMarker(expected, parent),
            )
            // Example: with direction A and pending B after a confirmed switch from A to B, the
            // rollback payload runs from B to A. The replacement then holds direction B, pending
            // A, and generation and revision one higher.
            require(
                replacement == expected.copy(
                    direction = previous.target,
                    generation = expected.generation + 1,
                    revision = expected.revision + 1,
                    pendingDirection = previous.previous,
                    operations = expected.operations + operation,
                    errorKey = "",
                ),
            )
        }
        // Each replacement must fit a recognised transition; otherwise every added operation must
        // stay in the current phase and generation, start PREPARED and be dispatchable. With no
        // added operations the last clause holds, so plain state or field updates go on to the
        // later checks.
        require(
            contactTransition ||
                directionTransition ||
                directionRollback ||
                davCalendarUnmappedRetentionTransition(expected, replacement) ||
                davDeviceContactSourceCreateHandoff(expected, replacement) ||
                davDeviceContactReplacementTransition(expected, replacement) ||
                davDeviceContactPausedReviewTransition(expected, replacement) ||
                addedOperations.all { operation ->
                    replacement.phase == expected.phase &&
                        operation.generation == expected.generation &&
                        operation.state == DavDeviceOperationState.PREPARED &&
                        operation.canDispatch(expected)
                },
        )
        // Outside rollbacks and contact transitions, the direction changes only when a switch
        // completes: SWITCHING to ACTIVE, with the pending direction becoming the direction.
        if (
            replacement.direction != expected.direction &&
            !directionRollback &&
            !contactTransition
        ) {
            require(
                expected.phase == DavDevicePhase.SWITCHING &&
                    replacement.phase == DavDevicePhase.ACTIVE &&
                    replacement.direction == expected.pendingDirection,
            )
        }
        // Entering ACTIVE from another phase requires all operations to be settled.
        if (
            replacement.phase == DavDevicePhase.ACTIVE &&
            replacement.phase != expected.phase
        ) {
            require(
                replacement.operations.none { operation ->
                    operation.state == DavDeviceOperationState.PREPARED ||
                        operation.state == DavDeviceOperationState.DISPATCHING
                },
            )
        }
        // Each operation in expected is either dropped, under the removal rules, or carried into
        // replacement by id, under the change rules that follow.
        val nextOperations = replacement.operations.associateBy { operation -> operation.id }
        expected.operations.forEach { operation ->
            val next = nextOperations[operation.id]
            if (next == null) {
                // Only confirmed operations may be dropped, and not those whose record is still
                // needed. These are a contact replacement whose parent is still present, a
                // connection change, a contact connection, an unmapped retention, an address-book
                // container creation with a payload, and a calendar upsert awaiting a reply
                // handoff.
                require(operation.state == DavDeviceOperationState.CONFIRMED)
                require(
                    expected.source.kind != DavDeviceKind.ADDRESS_BOOK ||
                        operation.contactReplacement() == null ||
                        expected.operations.none { current ->
                            current.id == operation.contactReplacement()?.parentId
                        },
                )
                require(davCalendarConnectionChange(expected, operation) == null)
                require(!operation.isContactConnection)
                require(operation.kind != DavDeviceOperationKind.RETAIN_CALENDAR_UNMAPPED)
                require(
                    expected.source.kind != DavDeviceKind.ADDRESS_BOOK ||
                        operation.kind != DavDeviceOperationKind.CREATE_CONTAINER ||
                        operation.payloadReference.isEmpty(),
                )
                require(
                    !(
                        expected.source.kind == DavDeviceKind.CALENDAR &&
                            operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
                            davCalendarReplyHandoffPending(expected, operation)
                        ),
                )
                return@forEach
            }
            // A PUSH_FOLLOWING operation may change only through davCalendarFollowingTransition.
            // Its move from DISPATCHING to CONFIRMED also needs the native completion transition.
            if (
                operation.kind == DavDeviceOperationKind.PUSH_FOLLOWING &&
                operation != next
            ) {
                require(davCalendarFollowingTransition(expected, operation, next))
            }
            if (
                operation.kind == DavDeviceOperationKind.PUSH_FOLLOWING &&
                operation.state == DavDeviceOperationState.DISPATCHING &&
                next.state == DavDeviceOperationState.CONFIRMED
            ) {
                require(nativeCompletionTransition)
            }
            // Otherwise only the operation's state may change, unless one of the named result,
            // handoff, delete, create or following transitions, or keepTransition, accepts the new
            // version.
            require(
                operation.copy(state = next.state) == next ||
                    davCalendarPushResultTransition(expected, operation, next) ||
                    davCalendarReplyHandoffTransition(expected, operation, next) ||
                    davCalendarPushDeleteTransition(expected, operation, next) ||
                    davCalendarCreateResultTransition(expected, operation, next) ||
                    davCalendarFollowingTransition(expected, operation, next) ||
                    keepTransition,
            )
            // Moving to DISPATCHING, or returning to PREPARED from NOT_APPLIED or SUSPENDED,
            // requires canDispatch against expected for the prepared form of the operation.
            if (
                operation.state == DavDeviceOperationState.PREPARED &&
                next.state == DavDeviceOperationState.DISPATCHING
            ) require(operation.canDispatch(expected))
            if (
                operation.state in setOf(
                    DavDeviceOperationState.NOT_APPLIED,
                    DavDeviceOperationState.SUSPENDED,
                ) &&
                next.state == DavDeviceOperationState.PREPARED
            ) {
                require(
                    operation.copy(state = DavDeviceOperationState.PREPARED)
                        .canDispatch(expected),
                )
            }
            // Allowed state moves of an operation that stays in the binding.
            require(
                when (operation.state) {
                    // PREPARED may stay, start dispatching or be suspended. Only a contact
                    // connection operation under a contact transition may move anywhere else.
                    DavDeviceOperationState.PREPARED ->
                        (contactTransition && operation.isContactConnection) ||
                            next.state in setOf(
                                DavDeviceOperationState.PREPARED,
                                DavDeviceOperationState.DISPATCHING,
                                DavDeviceOperationState.SUSPENDED,
                            )
                    // A dispatching operation normally ends confirmed or not applied. Supersession
                    // by an import restore, or retirement by a container deletion, lets it move to
                    // other states.
                    DavDeviceOperationState.DISPATCHING ->
                        next.state in setOf(
                            DavDeviceOperationState.DISPATCHING,
                            DavDeviceOperationState.CONFIRMED,
                            DavDeviceOperationState.NOT_APPLIED,
                        ) ||
                            davCalendarImportRestoreSupersedes(expected, replacement, operation) ||
                            davDeviceContainerDeletionRetiresCreation(
                                expected,
                                replacement,
                                operation,
                            )
                    // CONFIRMED never changes while the operation stays; its only way out is being
                    // dropped.
                    DavDeviceOperationState.CONFIRMED ->
                        next.state == DavDeviceOperationState.CONFIRMED
                    // NOT_APPLIED may be retried by going back to PREPARED, or it may be
                    // suspended.
                    DavDeviceOperationState.NOT_APPLIED ->
                        next.state in setOf(
                            DavDeviceOperationState.NOT_APPLIED,
                            DavDeviceOperationState.PREPARED,
                            DavDeviceOperationState.SUSPENDED,
                        )
                    // A suspended operation may only be resumed to PREPARED.
                    DavDeviceOperationState.SUSPENDED ->
                        next.state in setOf(
                            DavDeviceOperationState.SUSPENDED,
                            DavDeviceOperationState.PREPARED,
                        )
                },
            )
        }
        // Unsettled work is whatever is still prepared or dispatching, not counting container
        // creation or deletion. The payloads of these operations must agree with the replacement's
        // source and mappings.
        val unsettled = replacement.operations.filter { operation ->
            operation.state in setOf(
                DavDeviceOperationState.PREPARED,
                DavDeviceOperationState.DISPATCHING,
            ) &&
                operation.kind !in setOf(
                    DavDeviceOperationKind.CREATE_CONTAINER,
                    DavDeviceOperationKind.DELETE_CONTAINER,
                )
        }
        require(davCalendarImportPendingGroupsValid(replacement, unsettled))
        unsettled.forEach { operation ->
            if (
                operation.kind == DavDeviceOperationKind.PUSH_FOLLOWING &&
                !davCalendarFollowingPendingValid(replacement, operation)
            ) throw IllegalArgumentException("Failed requirement.")
            if (
                operation.kind == DavDeviceOperationKind.PUSH_CREATE &&
                replacement.source.kind == DavDeviceKind.CALENDAR
            ) {
                // A pending calendar create must name this binding's source, and its entity key
                // must be the key of the resource in its payload.
                val payload = DavDeviceCalendarCreatePayload.decode(operation.payloadReference)
                require(
                    payload.source == replacement.source &&
                        operation.entityKey == davCalendarResourceKey(payload.resourceId) &&
                        davCalendarCreateMappingPermitted(replacement, operation, payload),
                )
            }
            if (
                operation.kind == DavDeviceOperationKind.PUSH_DELETE &&
                replacement.source.kind == DavDeviceKind.CALENDAR
            ) {
                // Pending deletes, pushed or pulled, must carry the mappings of their resource,
                // and those mappings may not change in this step on either side.
                val payload = DavDeviceCalendarPushDeletePayload.decode(operation.payloadReference)
                    .native
                require(
                    payload.source == replacement.source &&
                        operation.entityKey == davCalendarResourceKey(payload.resourceId) &&
                        expected.mappings.filter { mapping ->
                            mapping.resourceId == payload.resourceId
                        } == payload.mappings &&
                        replacement.mappings.filter { mapping ->
                            mapping.resourceId == payload.resourceId
                        } == payload.mappings,
                )
            }
            if (
                operation.kind == DavDeviceOperationKind.PULL_DELETE &&
                replacement.source.kind == DavDeviceKind.CALENDAR
            ) {
                val payload = DavDeviceCalendarDeletePayload.decode(operation.payloadReference)
                require(
                    payload.source == replacement.source &&
                        operation.entityKey == davCalendarResourceKey(payload.resourceId) &&
                        expected.mappings.filter { mapping ->
                            mapping.resourceId == payload.resourceId
                        } == payload.mappings &&
                        replacement.mappings.filter { mapping ->
                            mapping.resourceId == payload.resourceId
                        } == payload.mappings,
                )
            }
            // The first mapping for each unsettled operation's entity key must be the same before
            // and after, so mappings under pending work stay in place.
            require(
                expected.mappings.firstOrNull { mapping ->
                    mapping.entityKey == operation.entityKey
                } == replacement.mappings.firstOrNull { mapping ->
                    mapping.entityKey == operation.entityKey
                },
            )
        }
        // When a dispatching calendar push delete becomes confirmed, the payload must record that
        // the server copy is gone and the native side confirmed. Exactly that resource's mappings
        // are removed, with no other mapping change in the same step.
        expected.operations.filter { operation ->
            operation.kind == DavDeviceOperationKind.PUSH_DELETE &&
                operation.state == DavDeviceOperationState.DISPATCHING &&
                expected.source.kind == DavDeviceKind.CALENDAR
        }.forEach { operation ->
            val next = replacement.operations.single { current -> current.id == operation.id }
            if (next.state == DavDeviceOperationState.CONFIRMED) {
                val payload = DavDeviceCalendarPushDeletePayload.decode(next.payloadReference)
                require(
                    payload.serverGone &&
                        payload.nativeState == DavDeviceOperationState.CONFIRMED &&
                        replacement.mappings == expected.mappings.filterNot { mapping ->
                            mapping.resourceId == payload.native.resourceId
                        },
                )
            }
        }
        require(
            expected.operations.filter { operation ->
                operation.kind == DavDeviceOperationKind.PULL_DELETE &&
                    operation.state in setOf(
                        DavDeviceOperationState.PREPARED,
                        DavDeviceOperationState.DISPATCHING,
                    )
            }.all { pending ->
                replacement.operations.any { next -> next.id == pending.id }
            },
        )
        // Generation moves by at most one per replacement; the rules further below decide which
        // case applies.
        require(replacement.generation in expected.generation..expected.generation + 1)
        if (replacement.phase != expected.phase) {
            // Allowed phase moves: ACTIVE may go to SWITCHING or STOPPING but not back to SEEDING,
            // and STOPPING may only become DETACHED. A contact transition may make any phase move.
            val allowed = when (expected.phase) {
                DavDevicePhase.PREPARING -> setOf(DavDevicePhase.SEEDING, DavDevicePhase.STOPPING)
                DavDevicePhase.SEEDING -> setOf(DavDevicePhase.ACTIVE, DavDevicePhase.STOPPING)
                DavDevicePhase.ACTIVE -> setOf(DavDevicePhase.SWITCHING, DavDevicePhase.STOPPING)
                DavDevicePhase.SWITCHING -> setOf(
                    DavDevicePhase.ACTIVE,
                    DavDevicePhase.STOPPING,
                    DavDevicePhase.DETACHED,
                )
                DavDevicePhase.STOPPING -> setOf(DavDevicePhase.DETACHED)
                DavDevicePhase.DETACHED -> setOf(DavDevicePhase.SWITCHING, DavDevicePhase.STOPPING)
            }
            require(replacement.phase in allowed || contactTransition)
            // A switch that ends detached must come from the single CONFIGURE_CALENDAR of the
            // current generation, which must carry a reconnect. The direction becomes the target
            // if that operation is confirmed and stays the previous one if it is suspended;
            // mappings and provider stay as they were.
            if (
                expected.phase == DavDevicePhase.SWITCHING &&
                replacement.phase == DavDevicePhase.DETACHED
            ) {
                val operation = replacement.operations.single { current ->
                    current.generation == replacement.generation &&
                        current.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR
                }
                val payload = DavDeviceCalendarDirectionPayload.decode(operation.payloadReference)
                require(
                    operation.state in setOf(
                        DavDeviceOperationState.CONFIRMED,
                        DavDeviceOperationState.SUSPENDED,
                    ) &&
                        payload.reconnect != null &&
                        davCalendarDirectionCompletionPhase(operation) == DavDevicePhase.DETACHED &&
                        replacement.pendingDirection == null &&
                        replacement.mappings == expected.mappings &&
                        replacement.provider == expected.provider &&
                        replacement.direction == (
                            if (operation.state == DavDeviceOperationState.CONFIRMED) {
                                payload.target
                            } else {
                                payload.previous
                            }
                            ),
                )
            }
        }
        // The generation advances on a rollback or when the binding enters SWITCHING or STOPPING
        // from another phase. Otherwise it stays the same, except that a contact transition may
        // advance it. Example: ACTIVE at generation 3 going to STOPPING must store 4, while
        // SWITCHING at 3 going to ACTIVE must keep 3.
        if (
            !directionRollback &&
            (
                replacement.phase !in setOf(DavDevicePhase.SWITCHING, DavDevicePhase.STOPPING) ||
                    replacement.phase == expected.phase
                )
        ) {
            require(
                replacement.generation == expected.generation ||
                    (contactTransition && replacement.generation == expected.generation + 1),
            )
        } else {
            require(replacement.generation == expected.generation + 1)
        }
        // Only the per-binding value is written. The index stays as it is, because id, source and
        // account name, the fields the seed pins, cannot change here.
        replacement.validate()
        storage.write(key(expected.id), replacement.encode())
        changes.value += 1
        replacement
    }

    // Drops a published binding whose container deletion was confirmed; the stored
    // binding must still equal [expected], otherwise DavDeviceBindingChanged is thrown.
    suspend fun forgetDeleted(expected: DavDeviceBinding): Unit = lock.withLock {
        // Same optimistic check as in replace(): a missing, unpublished or changed entry throws
        // DavDeviceBindingChanged.
        val entries = index()
        val entry = entries.firstOrNull { it.seed.id == expected.id } ?: throw DavDeviceBindingChanged()
        if (!entry.published) throw DavDeviceBindingChanged()
        if (read(entry) != expected) throw DavDeviceBindingChanged()
        // The binding must be stopping with the DELETE action, have no reply handoff pending and
        // no work in flight, and hold a confirmed DELETE_CONTAINER of the current generation.
        require(expected.phase == DavDevicePhase.STOPPING && expected.stopAction == DavDeviceStopAction.DELETE)
        require(expected.operations.none { davCalendarReplyHandoffPending(expected, it) })
        require(expected.operations.none {
            it.state == DavDeviceOperationState.PREPARED ||
                it.state == DavDeviceOperationState.DISPATCHING
        })
        require(
            expected.operations
                .filter { it.kind == DavDeviceOperationKind.DELETE_CONTAINER }
                .any {
                    it.generation == expected.generation &&
                        it.state == DavDeviceOperationState.CONFIRMED
                },
        )
        // The index entry goes first and the stored value after it. A failure between the two
        // leaves only a value that no entry points to, and get() and list() ignore such a value
        // because they go through the index.
        writeIndex(entries.filterNot { it == entry })
        changes.value++
        storage.delete(key(expected.id))
    }

    /** Forgets a stopping device binding whose container creation was never applied. */
    suspend fun forgetUncreated(expected: DavDeviceBinding) {
        lock.withLock {
            val entries = index()
            val target = entries.firstOrNull { it.seed.id == expected.id }
                ?: throw DavDeviceBindingChanged()
            if (!target.published) throw DavDeviceBindingChanged()
            if (read(target) != expected) {
                throw DavDeviceBindingChanged()
            }
            // The binding must be stopping and must never have gained a provider. Every operation
            // must be a container creation that is not applied or is suspended, and with no
            // operations at all the all() check passes.
            require(expected.phase == DavDevicePhase.STOPPING && expected.provider == null)
            require(
                expected.operations.all { operation ->
                    operation.kind == DavDeviceOperationKind.CREATE_CONTAINER &&
                        operation.state in setOf(DavDeviceOperationState.NOT_APPLIED, DavDeviceOperationState.SUSPENDED)
                }
            )
            // Same removal order as forgetDeleted: the index first, then the counter, then the
            // per-binding value.
            val remaining = entries.filterNot { it == target }
            writeIndex(remaining)
            changes.value = changes.value + 1L
            storage.delete(key(expected.id))
        }
    }

    /**
     * Index record holding the seed a binding started from and whether its per-binding value has
     * been written. encode writes the two fields that index() expects, with the flag as the text
     * true or false.
     */
    private data class Entry(val seed: DavDeviceBinding, val published: Boolean) {
        fun encode(): String = CollectionFields.encode(seed.encode(), published.toString())
    }
}
