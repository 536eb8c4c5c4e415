/*
 * Switches an active calendar binding to a newly requested sync direction, but only if nothing has
 * changed since the plan was reviewed. The plan is checked first. Inside the bridge's
 * calendar-direction barrier, the stored binding, its ownership, the identity permission and both
 * inventory revisions are then compared against the plan, and any mismatch throws. On success it
 * records a CONFIGURE_CALENDAR operation and replaces the binding with a SWITCHING copy whose
 * generation and revision are one higher.
 */
package de.teltedex.caldavmail.domain

internal suspend fun DavDeviceCalendarDirectionController.requestCalendarDirection(
    plan: DavDeviceCalendarDirectionPlan,
): DavDeviceBinding {
    require(plan.unchangedBaseline)
    plan.revalidate()
    return bridge.calendarDirectionBarrier {
        // A binding absent from the store raises DavDeviceBindingChanged rather than the
        // IllegalArgumentException that the checks below raise.
        val current = bindings.get(plan.bindingId) ?: throw DavDeviceBindingChanged()
        require(current.source.deviceKey == deviceKey)
        require(current.source.kind == DavDeviceKind.CALENDAR)
        require(current.phase == DavDevicePhase.ACTIVE)
        require(current.generation == plan.generation)
        require(current.revision == plan.revision)
        require(current.direction == plan.previous)
        require(plan.requested != current.direction)
        owner(current)
        val identity = source.identity(current.id, current.generation, principalReader)
        require(identity.permits(plan.requested))

        val remote = source.inventory(current.id, current.generation)
        val before = contents.inventory(current)

        // If either revision differs from the reviewed one, the change is refused, so it only
        // applies to the exact native and remote state that was reviewed.
        if (before.revision != plan.nativeRevision || remote.revision != plan.remoteRevision) {
            throw DavDeviceCalendarDirectionReviewChanged()
        }
        // The native calendar must carry its sync marker before the direction can change.
        require("cal_sync3" in before.calendar.values)

        val work = DavDeviceCalendarDirectionPayload(
            source = current.source,
            previous = current.direction,
            target = plan.requested,
            setup = davCalendarConfiguredSetup(current, before.calendar),
            previousMarker = before.calendar.get("cal_sync3"),
            principalUrl = identity.principal.principalUrl,
        )
        // The operation carries the generation the binding is about to move to (generation 4 gives
        // 5 for both) and pins the two inventory revisions it expects.
        val operation = DavDeviceOperation(
            id = newCalendarRecordId(),
            generation = current.generation + 1,
            kind = DavDeviceOperationKind.CONFIGURE_CALENDAR,
            origin = DavDeviceOperationOrigin.ADMINISTRATION,
            payloadReference = work.encode(),
            expectedRemoteVersion = remote.revision,
            expectedProviderVersion = before.revision,
        )

        identity.revalidate()
        remote.revalidate()

        val next = current.copy(
            phase = DavDevicePhase.SWITCHING,
            generation = current.generation + 1,
            revision = current.revision + 1,
            pendingDirection = plan.requested,
            errorKey = "",
            operations = current.operations + operation,
            inventoryRevision = "",
        )
        bindings.replace(current, next)
    }
}
