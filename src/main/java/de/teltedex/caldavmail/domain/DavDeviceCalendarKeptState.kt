package de.teltedex.caldavmail.domain

/**
 * Only lowercase hexadecimal matches, so an uppercase UUID of the same shape is rejected.
 */
internal val keptUuid = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
internal val keptHash = Regex("[a-f0-9]{64}")

/**
 * Matches on the snapshot's resource id alone. A binding with no keeps always yields false.
 */
fun DavDeviceBinding.keepsCalendarResource(resourceId: String): Boolean =
    calendarKeeps.any { it.snapshot.resourceId == resourceId }

/**
 * Each keep must be CONFIRMED, and its native step must be absent, CONFIRMED, or a review step
 * left NOT_APPLIED. Because all() is true on an empty list, a binding without keeps counts as
 * ready.
 */
fun DavDeviceBinding.keptCalendarReadyForDirection(): Boolean = calendarKeeps.all { keep ->
    keep.state == DavDeviceOperationState.CONFIRMED &&
        (keep.nativeStep == null ||
            keep.nativeStep.state == DavDeviceOperationState.CONFIRMED ||
            (keep.nativeStep.reviewStep &&
                keep.nativeStep.state == DavDeviceOperationState.NOT_APPLIED))
}

/**
 * Derives the keep list a binding must hold once its calendar direction change has finished, given
 * the binding before the change and the one after it.
 */
fun davCalendarKeepsAfterDirection(
    before: DavDeviceBinding,
    after: DavDeviceBinding,
): List<DavDeviceCalendarKeptRequest> {
    // The binding before the change must be mid-switch, with every keep settled by
    // keptCalendarReadyForDirection.
    require(
        before.phase == DavDevicePhase.SWITCHING &&
            before.keptCalendarReadyForDirection(),
    )
    // single() throws unless exactly one CONFIGURE_CALENDAR operation exists for the new
    // generation.
    val operation = after.operations.single {
        it.generation == after.generation &&
            it.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR
    }
    val payload = DavDeviceCalendarDirectionPayload.decode(
        operation.payloadReference,
    )
    // The after phase must equal the phase that davCalendarDirectionCompletionPhase assigns to
    // this operation.
    require(after.phase == davCalendarDirectionCompletionPhase(operation))
    require(
        operation.state in setOf(
            DavDeviceOperationState.CONFIRMED,
            DavDeviceOperationState.SUSPENDED,
        ),
    )
    // A confirmed operation must have moved the direction to the payload target. A suspended one
    // must have left it at the previous direction.
    require(after.direction == if (
        operation.state == DavDeviceOperationState.CONFIRMED) {
            payload.target
    } else {
        payload.previous
    })
    // Every keep is carried over in order, stamped with the new generation and stripped of its
    // native step.
    return before.calendarKeeps.map { keep ->
        keep.copy(
            snapshot = keep.snapshot.copy(
                generation = after.generation,
                calendarSignature = run {
                    // The stored signature is decoded into a row so that individual columns can be
                    // replaced.
                    val original = DavDeviceCalendarRow.of(
                        decodeDavCalendarValues(keep.snapshot.calendarSignature),
                    )
                    // Map plus replaces existing keys. The three sync and access columns therefore
                    // take the new setup values, and every other column stays as it was.
                    if (operation.state == DavDeviceOperationState.CONFIRMED) {
                        DavDeviceCalendarRow.of(
                            original.values +
                                mapOf(
                                    "calendar_access_level" to
                                        payload.setup.access(
                                            after).toString(),
                                    "cal_sync2" to
                                        payload.setup.token(
                                            after),
                                    "cal_sync3" to
                                        davCalendarDirectionMarker(
                                            before,
                                            operation,
                                        ),
                                ),
                        ).encode()
                    } else {
                        // When suspended, the same values are re-encoded unchanged.
                        original.encode()
                    }
                },
            ),
            nativeStep = null,
        )
    }
}

/**
 * Checks that after is exactly the kept-calendar direction result of before. Any failed require,
 * single() or decode inside runCatching makes the result false.
 */
fun davCalendarKeptDirectionTransition(
    before: DavDeviceBinding,
    after: DavDeviceBinding,
): Boolean = runCatching {
    // The identity, mappings and seed fields must match, no direction may still be pending, and
    // the revision must advance by exactly one.
    require(
        before.calendarKeeps.isNotEmpty() &&
            before.source == after.source &&
            before.id == after.id &&
            before.generation == after.generation &&
            before.mappings == after.mappings &&
            before.provider == after.provider &&
            before.initialSeedComplete == after.initialSeedComplete &&
            before.nativeAccountName == after.nativeAccountName &&
            after.pendingDirection == null &&
            after.revision == before.revision + 1L,
    )
    // The keeps must equal the list recomputed from the two bindings, which also enforces that
    // function's phase, state and direction checks.
    require(
        after.calendarKeeps == davCalendarKeepsAfterDirection(before, after),
    )
    val oldOperation = before.operations.single {
        it.generation == before.generation &&
            it.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR
    }
    // The operation is found by id, so it must keep its identity across the transition.
    val newOperation = after.operations.single { it.id == oldOperation.id }
    // Only that one operation may differ, and the list keeps its order and length.
    require(
        after.operations == before.operations.map {
            if (it.id == oldOperation.id) newOperation else it
        },
    )
    // It either stays identical or moves from PREPARED or NOT_APPLIED to SUSPENDED with no other
    // field changed.
    require(
        newOperation == oldOperation ||
            (
                oldOperation.state in setOf(
                    DavDeviceOperationState.PREPARED,
                    DavDeviceOperationState.NOT_APPLIED,
                ) &&
                    newOperation == oldOperation.copy(
                        state = DavDeviceOperationState.SUSPENDED,
                    )
            ),
    )
    true
}.getOrDefault(false)

/**
 * The frame is written as a version tag, the values, and three row lists. Rows in each list are
 * sorted by their encoded string, so their input order does not affect the output.
 */
fun encodeDavCalendarKeptFrame(frame: DavDeviceCalendarKeptFrame): String =
    CollectionFields.encode(
        "dav-calendar-kept-frame-v1",
        encodeDavCalendarValues(frame.values),
        *listOf(
            frame.attendees,
            frame.reminders,
            frame.properties,
        ).map { rows ->
            CollectionFields.encode(*rows.map(::encodeDavCalendarValues).sorted().toTypedArray())
        }.toTypedArray(),
    )

fun decodeDavCalendarKeptFrame(raw: String): DavDeviceCalendarKeptFrame {
    // Input longer than 32,000,000 characters is rejected before parsing.
    require(raw.length <= 32_000_000)
    val fields = CollectionFields.decode(raw)
    // The frame needs exactly five fields: the tag, the values and three row lists.
    require(fields.size == 5 && fields[0] == "dav-calendar-kept-frame-v1")
    return DavDeviceCalendarKeptFrame(
        values = decodeDavCalendarValues(fields[1]),
        attendees = fields[2].calendarRows(),
        reminders = fields[3].calendarRows(),
        properties = fields[4].calendarRows(),
    ).also {
        // Re-encoding must reproduce the raw input exactly. Unsorted rows or any other
        // non-canonical encoding are therefore rejected, even if they decode cleanly.
        require(encodeDavCalendarKeptFrame(it) == raw)
    }
}

/**
 * Each list may hold at most 100,000 rows, and each row is decoded into a column map.
 */
private fun String.calendarRows(): List<Map<String, String?>> =
    CollectionFields.decode(this).also { require(it.size <= 100_000) }
        .map(::decodeDavCalendarValues)
        .also { rows ->
            // Kept frame rows must not carry provider row identifiers.
            require(rows.none { it.containsKey("_id") || it.containsKey("event_id") })
        }

/**
 * Sorting by key makes the output independent of the map's iteration order.
 */
fun encodeDavCalendarKeptFrames(frames: Map<String, String>): String =
    CollectionFields.encode(
        *frames.entries.sortedBy { it.key }.map {
            CollectionFields.encode(it.key, it.value)
        }.toTypedArray(),
    )

/**
 * Each entry must be a key and value pair.
 */
fun decodeDavCalendarKeptFrames(raw: String): Map<String, String> {
    require(raw.length <= 32_000_000)
    val entries = CollectionFields.decode(raw).map {
        CollectionFields.decode(it).also { pair -> require(pair.size == 2) }
    }
    // Duplicate keys are rejected here, because associate would otherwise keep only the last one.
    require(entries.map { it[0] }.distinct().size == entries.size)
    return entries.associate { it[0] to it[1] }
}

/**
 * Accepts a revision bump in which exactly one keep changes state, possibly alongside an allowed
 * change to the operations.
 */
fun davCalendarKeepStateTransition(
    before: DavDeviceBinding,
    after: DavDeviceBinding,
): Boolean {
    // Every binding field other than revision, operations and keeps must stay the same, and the
    // revision must grow by one.
    if (before.calendarKeeps.size != after.calendarKeeps.size ||
        after != before.copy(
            revision = before.revision + 1,
            operations = after.operations,
            calendarKeeps = after.calendarKeeps,
        )
    ) {
        return false
    }
    // Keeps are paired by position, so reordering them counts as several changes and is refused.
    val changes = before.calendarKeeps.zip(after.calendarKeeps)
        .filter { it.first != it.second }
    if (changes.size != 1) return false
    val (old, new) = changes.single()
    // Only state, nativeVersion, confirmedVersion and errorKey may differ within the changed keep.
    val stateCompatible = old.copy(
        state = new.state,
        nativeVersion = new.nativeVersion,
        confirmedVersion = new.confirmedVersion,
        errorKey = new.errorKey,
    ) == new
    if (!stateCompatible) return false
    val operationCompatible = when {
        // Dispatch starts from PREPARED or NOT_APPLIED with operations unchanged. The binding must
        // be ACTIVE or under connection review, and the snapshot must belong to the current
        // generation.
        new.state == DavDeviceOperationState.DISPATCHING ->
            after.operations == before.operations &&
                old.state in setOf(
                    DavDeviceOperationState.PREPARED,
                    DavDeviceOperationState.NOT_APPLIED,
                ) &&
                (before.phase == DavDevicePhase.ACTIVE ||
                    calendarConnectionReview(before) != null) &&
                before.generation == old.snapshot.generation
        // A confirmation after dispatch must leave operations equal to
        // davCalendarKeepRetainedOperations. If that call throws, runCatching turns it into null,
        // which never equals a list, and the check fails.
        new.state == DavDeviceOperationState.CONFIRMED &&
            old.state == DavDeviceOperationState.DISPATCHING ->
            after.operations == runCatching {
                davCalendarKeepRetainedOperations(before, old)
            }.getOrNull() &&
                new.nativeVersion == old.nativeVersion
        // Falling back to NOT_APPLIED keeps both the native version and the operations unchanged.
        new.state == DavDeviceOperationState.NOT_APPLIED &&
            old.state == DavDeviceOperationState.DISPATCHING ->
            new.nativeVersion == old.nativeVersion &&
                after.operations == before.operations
        else -> false
    }
    return operationCompatible
}

/**
 * Gathers every calendar original that the binding refers to, from mappings, keeps and operation
 * payloads. The set drops duplicates.
 */
fun davDeviceCalendarOriginalReferences(
    binding: DavDeviceBinding,
): Set<CalendarOriginalReference> = buildSet {
    // validate() runs before anything is collected.
    binding.validate()
    // Bindings whose source is not a calendar yield an empty set.
    if (binding.source.kind != DavDeviceKind.CALENDAR) return@buildSet
    addAll(binding.mappings.mapNotNull { it.original })
    addAll(binding.calendarKeeps.map { it.snapshot.remoteOriginal })
    // A checkpoint is only present when the keep has a native step.
    addAll(binding.calendarKeeps.mapNotNull { it.nativeStep?.checkpoint?.remoteOriginal })
    // Each operation kind has its own payload type, so each one is decoded to reach its originals.
    // Kinds not listed add nothing.
    binding.operations.forEach { operation ->
        when (operation.kind) {
            DavDeviceOperationKind.RETAIN_CALENDAR_UNMAPPED ->
                davCalendarUnmappedRetentionPayload(
                    binding,
                    operation,
                ).original?.let(::add)
            DavDeviceOperationKind.PUSH_CREATE -> {
                val payload = DavDeviceCalendarCreatePayload.decode(
                    operation.payloadReference,
                )
                add(payload.proposed)
                payload.result?.let(::add)
                payload.recreation?.historical?.let(::add)
            }
            DavDeviceOperationKind.PUSH_UPSERT -> {
                val payload = DavDeviceCalendarPushPayload.decode(
                    operation.payloadReference,
                )
                add(payload.previous)
                add(payload.proposed)
                payload.result?.let(::add)
            }
            DavDeviceOperationKind.PUSH_FOLLOWING -> {
                val payload = DavCalendarFollowingPayload.decode(
                    operation.payloadReference,
                )
                add(payload.intent.previous)
                add(payload.intent.oldProposed)
                add(payload.intent.newProposed)
                // Mapping entries without an original are skipped.
                addAll(payload.intent.mappings.mapNotNull {
                    it.original
                })
                payload.newResult?.let(::add)
                payload.oldResult?.let(::add)
            }
            DavDeviceOperationKind.PUSH_DELETE -> {
                val payload = DavDeviceCalendarPushDeletePayload.decode(
                    operation.payloadReference,
                )
                add(payload.native.original)
                add(payload.remoteOriginal)
            }
            DavDeviceOperationKind.PULL_UPSERT ->
                add(DavDeviceCalendarWritePayload.decode(
                    operation.payloadReference).original)
            DavDeviceOperationKind.PULL_DELETE -> {
                val payload = DavDeviceCalendarDeletePayload.decode(
                    operation.payloadReference,
                )
                add(payload.original)
                add(payload.remoteOriginal)
            }
            else -> Unit
        }
    }
}
