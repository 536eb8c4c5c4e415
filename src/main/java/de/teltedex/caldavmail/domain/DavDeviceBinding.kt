/*
 * Holds one device binding record, turns it into a versioned, field-delimited string and back, and
 * enforces its invariants. decode reads the version tag in the first field, checks the field count
 * for that version, builds the object, checks the tag against the operations and kept calendars it
 * found, and then runs validate. encode runs validate first, derives the tag from the same
 * conditions and writes the fields in the order decode reads them. Because validate runs on both
 * paths, an object that breaks a rule cannot be loaded or stored.
 */
package de.teltedex.caldavmail.domain

/**
 * Defaults describe a binding that has just been created: phase PREPARING, generation 1, revision
 * 0, no provider and no operations. The default nativeAccountName is derived from id, so id "abc"
 * gives "morga-dav-abc".
 */
data class DavDeviceBinding(
    val id: String,
    val source: DavDeviceSource,
    val direction: DavDeviceDirection,
    val phase: DavDevicePhase = DavDevicePhase.PREPARING,
    val generation: Long = 1L,
    val revision: Long = 0L,
    val provider: DavDeviceProvider? = null,
    val initialSeedComplete: Boolean = false,
    val pendingDirection: DavDeviceDirection? = null,
    val stopAction: DavDeviceStopAction? = null,
    val inventoryRevision: String = "",
    val mappings: List<DavDeviceMapping> = emptyList(),
    val operations: List<DavDeviceOperation> = emptyList(),
    val errorKey: String = "",
    val nativeAccountName: String = "morga-dav-$id",
    val calendarKeeps: List<DavDeviceCalendarKeptRequest> = emptyList(),
    val contactSourceReleased: Boolean = false
) {
    companion object {
        /**
         * Throws IllegalArgumentException, or an exception from the number and enum parsers, on
         * any malformed record instead of returning a partial binding.
         */
        fun decode(raw: String): DavDeviceBinding {
            // Rejects oversized input before any splitting work is done. The same limit is checked
            // again on output in encode.
            require(raw.length <= MAX_ENTRY_CHARACTERS)
            val f = CollectionFields.decode(raw)
            // Only one of these flags can be true. v2 and v3 set none of them and fall through to
            // the 16-field case below.
            val legacy = f.firstOrNull() == "dav-device-binding-v1"
            val kept = f.firstOrNull() == "dav-device-binding-v4"
            val connected = f.firstOrNull() == "dav-device-binding-v5"
            val released = f.firstOrNull() == "dav-device-binding-v6"
            val contactConnected = f.firstOrNull() == "dav-device-binding-v7"
            require(
                legacy ||
                    kept ||
                    connected ||
                    released ||
                    contactConnected ||
                    f.firstOrNull() in setOf("dav-device-binding-v2", "dav-device-binding-v3")
            ) { "Nicht unterstützte DAV-Gerätezuordnung." }
            // v1 has 15 fields and no account name. v2 and v3 have 16. v4 to v7 add a 17th field,
            // which holds the kept calendars for v4 and v5 and a released flag for v6 and v7.
            require(
                f.size == when {
                    legacy -> 15
                    kept || connected || released || contactConnected -> 17
                    else -> 16
                }
            )
            // encode writes v6 only when the contact source is released, so a v6 record whose flag
            // is anything other than "true" is rejected.
            require(
                !released ||
                    f[16] == "true"
            )
            // Only v4 and v5 carry a nested list of kept calendar requests in field 16. For other
            // versions the list is empty.
            val keeps = if (kept || connected) {
                CollectionFields.decode(f[16]).map(
                DavDeviceCalendarKeptRequest::decode
                )
            } else {
                emptyList()
            }
            // encode picks v4 only when keeps exist and no other tag applies, so an empty v4 list
            // is invalid.
            require(!kept || keeps.isNotEmpty())
            val binding = DavDeviceBinding(
                id = f[1],
                source = DavDeviceSource.decode(f[2]),
                direction = DavDeviceDirection.valueOf(f[3]),
                phase = DavDevicePhase.valueOf(f[4]),
                generation = f[5].toLong(),
                revision = f[6].toLong(),
                provider = f[7].takeIf(String::isNotEmpty)?.let(DavDeviceProvider::decode),
                initialSeedComplete = f[8].toBooleanStrict(),
                pendingDirection = f[9].takeIf(String::isNotEmpty)
                    ?.let(DavDeviceDirection::valueOf),
                stopAction = f[10].takeIf(String::isNotEmpty)
                    ?.let(DavDeviceStopAction::valueOf),
                inventoryRevision = f[11],
                mappings = CollectionFields.decode(f[12]).map(DavDeviceMapping::decode),
                operations = CollectionFields.decode(f[13]).map(DavDeviceOperation::decode),
                errorKey = f[14],
                nativeAccountName = if (legacy) "morga-dav-${f[1]}" else f[15],
                calendarKeeps = keeps,
                contactSourceReleased = released ||
                    (contactConnected && f[16].toBooleanStrict())
            )
            // The tag must match the content in both directions. A v7 record without a
            // contact-connection operation is rejected, and so is such an operation stored under
            // any other tag.
            require(contactConnected == binding.operations.any(DavDeviceOperation::isContactConnection))
            // The same two-way check applies to v5: calendar connection payloads or presence
            // metadata on kept calendars appear exactly when the tag is v5.
            require(connected == (binding.operations.any(::hasCalendarConnectionPayload) || binding.calendarKeeps.any { it.snapshot.hasPresenceMetadata }))
            binding.validate()
            return binding
        }

        private const val MAX_ENTRY_CHARACTERS = 32_000_000
    }

    /**
     * Each rule is a require, so the first broken rule throws IllegalArgumentException and the
     * later rules are not checked.
     */
    fun validate() {
        require(bindingUuid.matches(id) && generation > 0L && revision >= 0L)
        require(
            nativeAccountName.isNotBlank() &&
                nativeAccountName.length <= 200 &&
                nativeAccountName.none { it < ' ' || it == '\u007f' }
        )
        source.validate()
        provider?.validate(source.kind)
        require(mappings.size <= 100_000 && operations.size <= 100_000)
        // Mappings must be unique by entity key and also by provider id, so no two mappings share
        // either key.
        require(mappings.distinctBy(DavDeviceMapping::entityKey).size == mappings.size)
        require(mappings.distinctBy(DavDeviceMapping::providerId).size == mappings.size)
        mappings.forEach { m ->
            require(
                m.entityKey.isNotBlank() && m.resourceId.isNotBlank() &&
                    m.providerId.isNotBlank()
            )
            // Only calendar bindings may keep an original snapshot on a mapping.
            require(source.kind == DavDeviceKind.CALENDAR || m.original == null)
            m.original?.validate()
        }
        require(operations.distinctBy(DavDeviceOperation::id).size == operations.size)
        // Kept calendar requests must be unique by their id and also by the resource id of their
        // snapshot.
        require(
            calendarKeeps.size <= 100_000 &&
                calendarKeeps.distinctBy(DavDeviceCalendarKeptRequest::id).size ==
                calendarKeeps.size &&
                calendarKeeps.distinctBy { it.snapshot.resourceId }.size == calendarKeeps.size
        )
        calendarKeeps.forEach { it.validate(this) }
        // Operation ids use the same format as the binding id. An operation's generation must lie
        // between 1 and the current one, so generation 3 allows operations from generations 1, 2
        // and 3.
        require(operations.all { bindingUuid.matches(it.id) && it.generation in 1L..generation })
        // The parsed result is not used. Each unmapped-retention operation's payload is parsed
        // against this binding.
        operations.filter {
            it.kind == DavDeviceOperationKind.RETAIN_CALENDAR_UNMAPPED
        }.forEach { davCalendarUnmappedRetentionPayload(this, it) }
        // Operations with an empty payload are skipped. Any other container setup payload is
        // parsed with the decoder that matches the source kind.
        operations.filter {
            it.kind == DavDeviceOperationKind.CREATE_CONTAINER &&
                it.payloadReference.isNotEmpty()
        }.forEach {
            when (source.kind) {
                DavDeviceKind.CALENDAR -> DavDeviceCalendarSetup.decode(it.payloadReference)
                DavDeviceKind.ADDRESS_BOOK -> DavDeviceContactSetup.decode(it.payloadReference)
            }
        }
        // Its return value is ignored here. Address-book bindings run contactSetup during
        // validation.
        if (source.kind == DavDeviceKind.ADDRESS_BOOK) contactSetup()
        // A released contact source is only possible for an address book with a contact setup and
        // no kept calendars, while stopping or detached.
        if (contactSourceReleased) {
            require(
                source.kind == DavDeviceKind.ADDRESS_BOOK &&
                    contactSetup() != null &&
                    calendarKeeps.isEmpty()
            )
            require(
                phase == DavDevicePhase.STOPPING ||
                    phase == DavDevicePhase.DETACHED
            )
            // After release, no pending work (PREPARED or DISPATCHING) may remain, except
            // container creation or deletion and contact connections.
            require(
                operations.none {
                    it.kind !in setOf(
                        DavDeviceOperationKind.CREATE_CONTAINER,
                        DavDeviceOperationKind.DELETE_CONTAINER
                    ) &&
                        !it.isContactConnection &&
                        it.state in setOf(
                            DavDeviceOperationState.PREPARED,
                            DavDeviceOperationState.DISPATCHING
                        )
                }
            )
        }
        if (operations.any(DavDeviceOperation::isContactConnection)) {
            require(source.kind == DavDeviceKind.ADDRESS_BOOK)
            contactSetup()
            // Contact connections must come from administration, may only be PREPARED, CONFIRMED
            // or SUSPENDED, and must have a payload that parses.
            operations.filter(DavDeviceOperation::isContactConnection).forEach { operation ->
                require(
                    operation.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
                        operation.state in setOf(
                            DavDeviceOperationState.PREPARED,
                            DavDeviceOperationState.CONFIRMED,
                            DavDeviceOperationState.SUSPENDED
                        )
                )
                DavDeviceContactConnection.decode(operation.payloadReference)
            }
            val pending = pendingContactConnection()
            // A pending contact connection is allowed only on a detached binding whose contact
            // source has been released.
            require(
                pending == null ||
                    (phase == DavDevicePhase.DETACHED && contactSourceReleased)
            )
        }
        // SWITCHING holds exactly when pendingDirection is set, and STOPPING exactly when
        // stopAction is set. ACTIVE, SEEDING and DETACHED each need a provider.
        require((phase == DavDevicePhase.SWITCHING) == (pendingDirection != null))
        require((phase == DavDevicePhase.STOPPING) == (stopAction != null))
        require(phase != DavDevicePhase.ACTIVE || (provider != null && initialSeedComplete && inventoryRevision.isNotBlank()))
        require(phase != DavDevicePhase.SEEDING || (provider != null && !initialSeedComplete))
        require(phase != DavDevicePhase.DETACHED || provider != null)
        if (operations.any(::hasCalendarConnectionPayload)) {
            require(source.kind == DavDeviceKind.CALENDAR)
            operations.filter(::hasCalendarConnectionPayload).forEach {
                val connection = requireNotNull(davCalendarConnectionChange(this, it))
                // A review-only calendar connection may not yet be dispatched or confirmed, so
                // only PREPARED or SUSPENDED are accepted.
                require(
                    !connection.reviewOnly ||
                        it.state in setOf(
                            DavDeviceOperationState.PREPARED,
                            DavDeviceOperationState.SUSPENDED
                        )
                )
            }
            calendarConnectionSource(this)
        }
    }

    fun encode(): String {
        validate()
        val connected = operations.any(::hasCalendarConnectionPayload) ||
            calendarKeeps.any { it.snapshot.hasPresenceMetadata }
        val contactConnected = operations.any(DavDeviceOperation::isContactConnection)
        // Precedence matters. A contact connection outranks a release, which outranks a calendar
        // connection. v4 is chosen only when there are keeps and none of the other cases apply.
        val version = when {
            contactConnected -> "dav-device-binding-v7"
            contactSourceReleased -> "dav-device-binding-v6"
            connected -> "dav-device-binding-v5"
            calendarKeeps.isEmpty() -> "dav-device-binding-v3"
            else -> "dav-device-binding-v4"
        }
        // The field order must match the indexes read by decode.
        val encoded = CollectionFields.encode(
            *(arrayOf(
                version,
                id,
                source.encode(),
                direction.name,
                phase.name,
                generation.toString(),
                revision.toString(),
                provider?.encode().orEmpty(),
                initialSeedComplete.toString(),
                pendingDirection?.name.orEmpty(),
                stopAction?.name.orEmpty(),
                inventoryRevision,
                CollectionFields.encode(*mappings.map { it.encode() }.toTypedArray()),
                CollectionFields.encode(*operations.map { it.encode() }.toTypedArray()),
                errorKey,
                nativeAccountName
            ) + if (contactConnected) {
                // v7 and v6 both store the released flag as field 16.
                arrayOf(contactSourceReleased.toString())
            } else if (contactSourceReleased) {
                arrayOf(contactSourceReleased.toString())
            } else if (calendarKeeps.isEmpty() && !connected) {
                // v3 ends after the account name, giving 16 fields.
                emptyArray<String>()
            } else {
                // v5 may write an empty keeps list here when the connection comes from operations
                // alone.
                arrayOf(
                    CollectionFields.encode(
                        *calendarKeeps.map { it.encode() }.toTypedArray()
                    )
                )
            })
        )
        // The check runs after encoding because nested lists can make the string grow well beyond
        // the object's apparent size.
        if (encoded.length > MAX_ENTRY_CHARACTERS) {
            throw IllegalArgumentException("DAV-Gerätezuordnung überschreitet das Speicherformat.")
        }
        return encoded
    }
}
