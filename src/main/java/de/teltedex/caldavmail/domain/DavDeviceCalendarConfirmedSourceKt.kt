/*
 * Finds the last matching confirmed operation recorded for a calendar resource and turns it back
 * into a projection. davCalendarConfirmedSource scans the binding's operations from the end and
 * accepts confirmed pull upserts and claimed following pushes for the binding's source and this
 * resource. It then checks each candidate against the expected original and ETag identity.
 * loadDavCalendarConfirmedProjection rebuilds the projection either from the stored write payload
 * or from the original document.
 */
package de.teltedex.caldavmail.domain

/**
 * The expected original and remote version default to the binding's first mapping for the
 * resource, and a null for either disables that check. The excluding argument skips one operation
 * by id.
 */
internal fun davCalendarConfirmedSource(
    binding: DavDeviceBinding,
    resourceId: String,
    original: CalendarOriginalReference? = binding.mappings.firstOrNull { it.resourceId == resourceId }?.original,
    remoteVersion: String? = binding.mappings.firstOrNull { it.resourceId == resourceId }?.remoteVersion,
    excluding: String = "",
): DavCalendarConfirmedSource? {
    // If a remote version is given but no ETag identity can be derived from it, the whole lookup
    // returns null instead of matching any operation.
    val expectedTag = remoteVersion?.let { calendarMailEtagIdentity(it) ?: return null }
    // asReversed walks from the last operation backwards, so the first accepted candidate is the
    // latest one in list order.
    return binding.operations.asReversed()
        .filter { it.state == DavDeviceOperationState.CONFIRMED && it.id != excluding }
        .firstNotNullOfOrNull { operation ->
            val point = when (operation.kind) {
                // A pull upsert counts only when its payload names the binding's source and this
                // resource, and the operation's entity key is this resource's key.
                DavDeviceOperationKind.PULL_UPSERT -> DavDeviceCalendarWritePayload
                    .decode(operation.payloadReference)
                    .takeIf {
                        it.source == binding.source &&
                            it.resourceId == resourceId &&
                            operation.entityKey == davCalendarResourceKey(resourceId)
                    }
                    ?.let {
                        DavCalendarConfirmedSource(
                            operation = operation,
                            resourceId = resourceId,
                            original = it.original,
                            remoteVersion = operation.expectedRemoteVersion,
                            participantAddresses = it.participantAddresses,
                            schemaVersion = it.schemaVersion,
                        )
                    }

                // A following push counts only once it is claimed, and its native step must
                // schedule this resource. All of its mappings for the resource must agree on
                // original and remote version, or require throws IllegalArgumentException.
                DavDeviceOperationKind.PUSH_FOLLOWING -> DavCalendarFollowingPayload
                    .decode(operation.payloadReference)
                    .takeIf {
                        it.intent.source == binding.source &&
                            it.phase == DavCalendarFollowingPhase.CLAIMED
                    }
                    ?.let { payload ->
                        val scheduled = payload.nativeStep!!.mappings
                            .filter { it.resourceId == resourceId }
                        if (scheduled.isEmpty()) return@let null
                        require(scheduled.all {
                            it.original == scheduled.first().original &&
                                it.remoteVersion == scheduled.first().remoteVersion
                        })
                        DavCalendarConfirmedSource(
                            operation = operation,
                            resourceId = resourceId,
                            original = checkNotNull(scheduled.first().original),
                            remoteVersion = scheduled.first().remoteVersion,
                            participantAddresses = payload.intent.participants,
                            schemaVersion = 2,
                        )
                    }

                else -> null
            } ?: return@firstNotNullOfOrNull null
            // A candidate is skipped if its own version yields no ETag identity, or if its
            // original or tag differs from the expected ones.
            val sourceTag = calendarMailEtagIdentity(point.remoteVersion)
                ?: return@firstNotNullOfOrNull null
            if (
                (original != null && point.original != original) ||
                (remoteVersion != null && sourceTag != expectedTag)
            ) {
                return@firstNotNullOfOrNull null
            }
            point
        }
}

/**
 * Pull upserts reload the projection stored with the write. Any other kind re-parses the
 * original's text as a resource at the point's href and ETag, using its participant addresses as
 * own addresses.
 */
internal suspend fun loadDavCalendarConfirmedProjection(
    point: DavCalendarConfirmedSource,
    originals: CalendarOriginalDocuments,
): DavDeviceCalendarProjection = if (point.operation.kind == DavDeviceOperationKind.PULL_UPSERT) {
    loadDavDeviceCalendarWriteProjection(point.operation, originals)
} else {
    prepareDavDeviceCalendarProjection(
        resource = CalDavResource(
            href = point.resourceId,
            etag = point.remoteVersion,
            icalendar = originals.load(point.original).text,
        ),
        originals = originals,
        reference = point.original,
        ownAddresses = point.participantAddresses,
        schemaVersion = point.schemaVersion,
    )
}
