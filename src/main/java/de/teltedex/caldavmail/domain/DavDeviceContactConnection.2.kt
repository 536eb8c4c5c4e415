/*
 * Validates the two-step change that moves an address-book binding onto a new contact setup. A
 * contact-connection operation is a CONFIGURE_CALENDAR operation whose payload carries an encoded
 * prefix. The first step appends it as PREPARED and detaches the binding. The second step either
 * suspends it, restoring the prior state, or confirms it, installing the payload's mappings and
 * parked operations. The pending connection, or else the confirmed ones, set which generation
 * counts as current for contact operations.
 */
package de.teltedex.caldavmail.domain

private val contactConnectionPrefix = CollectionFields.encode("dav-contact-connection-v1")

val DavDeviceOperation.isContactConnection: Boolean
    get() = kind == DavDeviceOperationKind.CONFIGURE_CALENDAR && payloadReference.startsWith(contactConnectionPrefix)

/**
 * singleOrNull also yields null when several operations match, so duplicate prepared connections
 * read as none pending. A prepared connection from an earlier generation is ignored.
 */
fun DavDeviceBinding.pendingContactConnection(): DavDeviceOperation? =
    operations.singleOrNull {
        it.isContactConnection && it.generation == generation && it.state == DavDeviceOperationState.PREPARED
    }

/**
 * A binding with no confirmed connection gets 1, so when nothing is pending every operation from
 * generation 1 on passes the currentContactOperation threshold.
 */
fun DavDeviceBinding.contactConnectionEpoch(): Long =
    operations.filter { it.isContactConnection && it.state == DavDeviceOperationState.CONFIRMED }
        .maxOfOrNull { it.generation } ?: 1L

/**
 * With a connection pending at generation 5, an operation at generation 4 is not current and one
 * at 5 is. Connection operations themselves are never current.
 */
fun DavDeviceBinding.currentContactOperation(operation: DavDeviceOperation): Boolean =
    !operation.isContactConnection && operation.generation >= (pendingContactConnection()?.generation ?: contactConnectionEpoch())

/** The plain-call form the contact recovery and repository code uses. */
@JvmName("currentContactOperationForm")
internal fun currentContactOperation(binding: DavDeviceBinding, operation: DavDeviceOperation): Boolean =
    binding.currentContactOperation(operation)

/** Target setup of a pending contact connection, otherwise the current contact setup. */
fun DavDeviceBinding.contactOwnedSetup(): DavDeviceContactSetup? {
    val operation = pendingContactConnection()
    // A pending payload whose target is null falls back to the setup the binding holds now.
    return if (operation == null) contactSetup() else
        DavDeviceContactConnection.decode(operation.payloadReference).target ?: contactSetup()
}

/** The plain form the settings call. */
@JvmName("contactOwnedSetupOf")
fun contactOwnedSetup(binding: DavDeviceBinding): DavDeviceContactSetup? = binding.contactOwnedSetup()

/**
 * True only when next is exactly what one allowed step makes of before. A failed require, decode
 * or single lookup becomes false through runCatching.
 */
fun davDeviceContactConnectionTransition(before: DavDeviceBinding, next: DavDeviceBinding): Boolean =
    runCatching {
        require(before.source.kind == DavDeviceKind.ADDRESS_BOOK)
        val pending = before.pendingContactConnection()
        if (pending == null) {
            // Opening a connection: exactly one operation in next may have an id absent from
            // before.
            val operation = next.operations.filterNot { old -> before.operations.any { it.id == old.id } }.single()
            val payload = DavDeviceContactConnection.decode(operation.payloadReference)
            // No previous direction means a first attachment of a released, detached source.
            // Otherwise an active, seeded setup with no unsettled contact operations is being
            // replaced.
            if (payload.previousDirection == null) {
                require(before.contactSourceReleased && before.phase == DavDevicePhase.DETACHED)
            } else {
                require(
                    before.phase == DavDevicePhase.ACTIVE && !before.contactSourceReleased &&
                        before.initialSeedComplete && before.provider != null &&
                        payload.previousDirection == before.direction && !before.hasUnsettledContactOperations()
                )
            }
            require(
                operation.isContactConnection &&
                    operation.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
                    operation.generation == before.generation + 1 &&
                    operation.state == DavDeviceOperationState.PREPARED
            )
            require(payload.previous == before.contactSetup() && payload.rows.size == before.mappings.size)
            payload.rows.forEach { row ->
                val mapping = before.mappings.single { it.entityKey == row.entityKey }
                val base = DavDeviceContactSourceCheckpoint.fromMapping(mapping)
                val replacement = DavDeviceContactSourceCheckpoint.fromMapping(row.mapping)
                // Overwriting the replacement's book, remote version and operation id with base's
                // values and then requiring equality lets a row change only those three fields.
                val adopted = replacement.copy(
                    bookId = base.bookId,
                    remoteVersion = base.remoteVersion,
                    operationId = base.operationId
                )
                // Rows without a parked operation point their mapping at the new connection
                // operation, while rows with one keep the old operation id.
                require(
                    row.previousMappingDigest == davDeviceContactMappingDigest(mapping) &&
                        row.previousOperationId == base.operationId &&
                        adopted == base &&
                        replacement.bookId == payload.target.bookId &&
                        replacement.operationId == (if (row.pending == null) operation.id else base.operationId)
                )
                // Parked operations must be suspended user pulls or pushes that share the
                // connection operation's generation, which currentContactOperation uses as its
                // threshold while the connection is pending.
                row.pending?.let {
                    require(
                        it.entityKey == row.entityKey && it.generation == operation.generation &&
                            it.origin == DavDeviceOperationOrigin.USER_CHANGE &&
                            it.state == DavDeviceOperationState.SUSPENDED &&
                            it.kind in setOf(
                                DavDeviceOperationKind.PULL_UPSERT,
                                DavDeviceOperationKind.PULL_DELETE,
                                DavDeviceOperationKind.PUSH_UPSERT,
                                DavDeviceOperationKind.PUSH_DELETE
                            )
                    )
                }
            }
            require(payload.extra.all {
                it.generation == operation.generation &&
                    it.origin == DavDeviceOperationOrigin.USER_CHANGE &&
                    it.state == DavDeviceOperationState.SUSPENDED &&
                    it.kind in setOf(
                        DavDeviceOperationKind.PULL_UPSERT,
                        DavDeviceOperationKind.PULL_DELETE,
                        DavDeviceOperationKind.PUSH_UPSERT,
                        DavDeviceOperationKind.PUSH_DELETE
                    )
            })
            // Apart from the listed fields and the appended operation, next must equal before.
            next == before.copy(
                phase = DavDevicePhase.DETACHED,
                generation = before.generation + 1,
                revision = before.revision + 1,
                operations = before.operations + operation,
                contactSourceReleased = true
            )
        } else {
            require(before.phase == DavDevicePhase.DETACHED && before.contactSourceReleased)
            val payload = DavDeviceContactConnection.decode(pending.payloadReference)
            val operation = next.operations.single { it.id == pending.id }
            // Suspending changes only the operation's state. The binding returns to ACTIVE and
            // unreleased when a previous direction existed, otherwise it stays detached, and the
            // generation is not rolled back.
            if (operation.state == DavDeviceOperationState.SUSPENDED) {
                require(operation == pending.copy(state = DavDeviceOperationState.SUSPENDED))
                next == before.copy(
                    phase = if (payload.previousDirection == null) DavDevicePhase.DETACHED else DavDevicePhase.ACTIVE,
                    revision = before.revision + 1,
                    operations = before.operations.map { if (it.id == pending.id) operation else it },
                    contactSourceReleased = payload.previousDirection == null
                )
            } else {
                // Any state other than SUSPENDED must be CONFIRMED, which also needs the initial
                // seed to be complete.
                require(operation == pending.copy(state = DavDeviceOperationState.CONFIRMED) && before.initialSeedComplete)
                // Confirmation installs the payload's direction, native revision and row mappings
                // and appends the parked operations, still suspended. The confirmed operation's
                // generation then counts toward contactConnectionEpoch.
                next == before.copy(
                    direction = payload.direction,
                    phase = DavDevicePhase.ACTIVE,
                    revision = before.revision + 1,
                    inventoryRevision = payload.nativeRevision,
                    mappings = payload.rows.map { it.mapping },
                    operations = before.operations.map { if (it.id == pending.id) operation else it } +
                        payload.rows.mapNotNull { it.pending } + payload.extra,
                    contactSourceReleased = false
                )
            }
        }
    }.getOrDefault(false)
