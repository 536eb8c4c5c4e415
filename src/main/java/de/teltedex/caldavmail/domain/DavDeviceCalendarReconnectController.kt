/*
 * Prepares a calendar binding for reconnection. It checks a reconnect plan against the stored
 * binding, the device's calendar containers and the native calendar inventory. If every check
 * passes, it replaces the binding with a SWITCHING copy that carries one new CONFIGURE_CALENDAR
 * operation. Both public entry points go through prepare and differ only in the precondition they
 * require and the reviewOnly flag written into the payload. All reads and the final replace happen
 * inside the bridge's calendarDirectionBarrier.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarReconnectController(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
) {
    /**
     * The bridge is built from the same bindings store and device key as this controller, and its
     * barrier wraps every preparation.
     */
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    suspend fun request(plan: DavDeviceCalendarReconnectPlan): DavDeviceBinding {
        // A direct request is allowed only when the comparison reports an unchanged baseline, and
        // its payload is marked as not review-only.
        require(plan.comparison.unchangedBaseline)
        return prepare(plan, reviewOnly = false)
    }

    suspend fun beginReconciliation(plan: DavDeviceCalendarReconnectPlan): DavDeviceBinding {
        // Reconciliation needs the plan's canReconcile and produces a review-only payload,
        // otherwise the same as request.
        require(plan.canReconcile)
        return prepare(plan, reviewOnly = true)
    }

    private suspend fun prepare(
        plan: DavDeviceCalendarReconnectPlan,
        reviewOnly: Boolean,
    ): DavDeviceBinding {
        // The plan is revalidated before entering the barrier. The stored-state checks below are
        // then repeated inside the barrier against fresh reads.
        plan.revalidate()
        return bridge.calendarDirectionBarrier {
            // A vanished binding raises DavDeviceBindingChanged rather than the
            // IllegalArgumentException that the require checks below throw.
            val current = bindings.get(plan.selection.bindingId)
                ?: throw DavDeviceBindingChanged()
            val comparison = plan.comparison
            // The stored binding must still match the plan's snapshot exactly. Any drift in
            // generation, revision or direction fails, as does a binding that is not detached or
            // not fully seeded.
            require(
                current.source == plan.selection.source &&
                    current.source.deviceKey == deviceKey &&
                    current.source.kind == DavDeviceKind.CALENDAR &&
                    current.phase == DavDevicePhase.DETACHED &&
                    current.initialSeedComplete &&
                    current.generation == plan.selection.generation &&
                    current.revision == comparison.revision &&
                    current.direction == comparison.previous
            )
            require(
                containers.supported &&
                    containers.deviceKey == deviceKey &&
                    containers.hasPermission(DavDeviceKind.CALENDAR)
            )
            val containerCoverage = containers.inspect(current)
            // Container coverage must be ready and must report the same provider the binding
            // already uses.
            require(
                containerCoverage.ready &&
                    containerCoverage.provider == current.provider
            )
            val inventory = contents.inventory(current)
            // If the plan recorded native revision "7" and the inventory now reports "8", the
            // reviewed comparison is stale and preparation aborts.
            if (inventory.revision != comparison.nativeRevision) {
                throw DavDeviceCalendarDirectionReviewChanged()
            }
            val setup = davCalendarConfiguredSetup(
                binding = current,
                calendar = inventory.calendar,
            )
            // A missing principal fails here. Write access is demanded only when the requested
            // direction is not DAV_TO_DEVICE, so a null collectionWritable passes only for
            // DAV_TO_DEVICE.
            val principal = requireNotNull(plan.principal)
            require(
                principal.collectionIsCalendar == true &&
                    principal.principalUrl.isNotBlank() &&
                    (
                        comparison.requested == DavDeviceDirection.DAV_TO_DEVICE ||
                            principal.collectionWritable == true
                    )
            )
            // The cal_sync3 key must exist, even if its value is null, because that value becomes
            // previousMarker in the payload.
            require(inventory.calendar.values.containsKey("cal_sync3"))
            val payload = DavDeviceCalendarDirectionPayload(
                source = current.source,
                previous = current.direction,
                target = comparison.requested,
                setup = setup,
                previousMarker = inventory.calendar["cal_sync3"],
                principalUrl = principal.principalUrl,
                reconnect = DavCalendarConnectionChange(
                    previousAccountKey = calendarConnectionSource(current).accountKey,
                    targetAccountKey = plan.selection.accountKey,
                    reviewOnly = reviewOnly,
                ),
            )
            // The operation's generation equals the generation given to the replacement binding. A
            // null remoteRevision fails here, before anything is written.
            val operation = DavDeviceOperation(
                id = newCalendarRecordId(),
                generation = current.generation + 1,
                kind = DavDeviceOperationKind.CONFIGURE_CALENDAR,
                origin = DavDeviceOperationOrigin.ADMINISTRATION,
                payloadReference = payload.encode(),
                expectedRemoteVersion = requireNotNull(comparison.remoteRevision),
                expectedProviderVersion = inventory.revision,
            )
            // current is passed as the expected state. Phase becomes SWITCHING, the direction waits
            // as pendingDirection, and errorKey and inventoryRevision are blanked until
            // configuration completes.
            bindings.replace(
                current,
                current.copy(
                    phase = DavDevicePhase.SWITCHING,
                    generation = current.generation + 1,
                    revision = current.revision + 1,
                    pendingDirection = comparison.requested,
                    errorKey = "",
                    operations = current.operations + operation,
                    inventoryRevision = "",
                ),
            )
        }
    }
}
