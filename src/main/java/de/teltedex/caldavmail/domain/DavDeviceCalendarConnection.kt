package de.teltedex.caldavmail.domain

/**
 * Connection payloads are recognised only by this encoded prefix on the payload reference.
 */
private val davCalendarConnectionPrefix = CollectionFields.encode("dav-calendar-direction-v4")

/** Return the binding source switched to the target account of the given connection review. */
fun davCalendarReviewParentSource(
    binding: DavDeviceBinding,
    parentId: String,
): DavDeviceSource {
    // This throws unless exactly one operation has this id.
    val parent = binding.operations.single { it.id == parentId }
    require(isCalendarConnectionReview(parent))
    val payload = DavDeviceCalendarDirectionPayload.decode(parent.payloadReference)
    require(payload.source == binding.source)
    return binding.source.copy(accountKey = requireNotNull(payload.reconnect).targetAccountKey)
}

fun hasCalendarConnectionPayload(operation: DavDeviceOperation): Boolean =
    operation.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR &&
        operation.payloadReference.startsWith(davCalendarConnectionPrefix)

fun isCalendarConnectionReview(operation: DavDeviceOperation): Boolean {
    if (!hasCalendarConnectionPayload(operation)) return false
    val change = DavDeviceCalendarDirectionPayload.decode(
        operation.payloadReference,
    ).reconnect
    return change != null && change.reviewOnly
}

/** Return the single prepared connection review of the current switch, if there is exactly one. */
fun calendarConnectionReview(binding: DavDeviceBinding): DavDeviceOperation? =
    binding.operations.singleOrNull {
        // With the phase checked per operation, any phase other than SWITCHING matches nothing and
        // returns null.
        binding.phase == DavDevicePhase.SWITCHING &&
            it.generation == binding.generation &&
            it.state == DavDeviceOperationState.PREPARED &&
            isCalendarConnectionReview(it)
    }

/** Decode the calendar reconnect of an administration operation on the same source. */
fun davCalendarConnectionChange(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): DavCalendarConnectionChange? {
    if (binding.source.kind != DavDeviceKind.CALENDAR ||
        !hasCalendarConnectionPayload(operation)
    ) {
        return null
    }
    require(operation.origin == DavDeviceOperationOrigin.ADMINISTRATION)
    val change = DavDeviceCalendarDirectionPayload.decode(
        operation.payloadReference,
    )
    require(change.source == binding.source)
    return requireNotNull(change.reconnect)
}

/** Apply confirmed account transitions in operation order, then a pending one of the current switch. */
fun calendarConnectionSource(binding: DavDeviceBinding): DavDeviceSource {
    if (binding.source.kind != DavDeviceKind.CALENDAR) return binding.source
    var accountKey = binding.source.accountKey
    binding.operations
        .filter { it.state == DavDeviceOperationState.CONFIRMED }
        .forEach { operation ->
            val change = davCalendarConnectionChange(binding, operation) ?: return@forEach
            // A review-only change may never be confirmed.
            require(!change.reviewOnly)
            // Each confirmed change must start from the account the previous one left, so a break
            // or reordering in the chain fails here.
            require(change.previousAccountKey == accountKey)
            accountKey = change.targetAccountKey
        }
    // A pending change counts only during a switch. singleOrNull means two candidate operations of
    // this generation apply neither.
    if (binding.phase == DavDevicePhase.SWITCHING) {
        binding.operations.singleOrNull {
            it.generation == binding.generation &&
                it.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR &&
                it.state in setOf(
                    DavDeviceOperationState.PREPARED,
                    DavDeviceOperationState.DISPATCHING,
                    DavDeviceOperationState.NOT_APPLIED,
                )
        }?.let { pending ->
            val change = davCalendarConnectionChange(
                binding,
                pending,
            )
            // A pending calendar configuration without a connection payload leaves the account
            // unchanged.
            if (change != null) {
                require(change.previousAccountKey == accountKey)
                accountKey = change.targetAccountKey
            }
        }
    }
    return binding.source.copy(accountKey = accountKey)
        .also { it.validate() }
}

/** The same review read off the binding, as most callers write it. */
@JvmName("calendarConnectionReviewOf")
fun DavDeviceBinding.calendarConnectionReview(): DavDeviceOperation? = calendarConnectionReview(this)

/** The same source read off the binding, as most callers write it. */
@JvmName("calendarConnectionSourceOf")
fun DavDeviceBinding.calendarConnectionSource(): DavDeviceSource = calendarConnectionSource(this)
