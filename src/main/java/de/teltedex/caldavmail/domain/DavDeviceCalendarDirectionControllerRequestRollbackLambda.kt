/*
 * Records a rollback for a confirmed calendar direction switch on the device binding. It reloads
 * the switching binding and its confirmed parent operation, then checks the parent's decoded
 * payload against the binding. It takes the remote revision from the parent for reconnects, or
 * from a fresh source inventory otherwise. After checking that the provider contents still show
 * the parent's outcome, it appends a CONFIGURE_CALENDAR operation with target and previous
 * swapped. It then replaces the binding at the next generation with the two directions swapped.
 */
package de.teltedex.caldavmail.domain

internal class DavDeviceCalendarDirectionControllerRequestRollbackLambda(private val controller: DavDeviceCalendarDirectionController,
        private val id: String, private val generation: Long) : suspend () -> DavDeviceBinding {
    override suspend fun invoke(): DavDeviceBinding {
        val current = controller.switching(id, generation)
        val parent = controller.operation(current)
        require(parent.state == DavDeviceOperationState.CONFIRMED)
        val payload = DavDeviceCalendarDirectionPayload.decode(parent.payloadReference)
        // The payload must describe exactly the pending switch on this binding, and a payload that
        // is itself a rollback is refused.
        require(
            payload.rollbackOf.isEmpty() && payload.source == current.source &&
                payload.previous == current.direction &&
                payload.target == current.pendingDirection && payload.principalUrl.isNotBlank(),
        )
        controller.owner(current)
        var revalidateSource: suspend () -> Unit = {}
        val remoteRevision: String = if (payload.reconnect != null) {
            // Reconnect rollbacks reuse the remote revision recorded on the confirmed operation.
            parent.expectedRemoteVersion
        } else {
            val snapshot = controller.source.identity(id, generation, controller.principalReader)
            // Without a reconnect, the source must still permit the direction being restored and
            // report the same principal, or the rollback aborts as a source change.
            if (!snapshot.permits(payload.previous) ||
                snapshot.principal.principalUrl != payload.principalUrl) {
                throw DavDeviceCalendarSourceChanged()
            }
            val remote = controller.source.inventory(id, generation)
            revalidateSource = { remote.revalidate(); snapshot.revalidate() }
            remote.revision
        }
        val before = controller.contents.inventory(current)
        val actual = DavDeviceCalendarConfigurationState(before.calendar.values)
        if (!davCalendarDirectionObserved(current, parent, actual))
            throw DavDeviceCalendarDirectionReviewChanged()
        val rollback = DavDeviceOperation(
            newCalendarRecordId(), generation + 1L, DavDeviceOperationKind.CONFIGURE_CALENDAR,
            DavDeviceOperationOrigin.ADMINISTRATION, payloadReference = DavDeviceCalendarDirectionPayload(
                source = current.source, target = payload.previous, previous = payload.target,
                setup = payload.setup, previousMarker = before.calendar["cal_sync3"],
                principalUrl = payload.principalUrl, rollbackOf = parent.id,
                reconnect = payload.reconnect?.let {
                    DavCalendarConnectionChange(it.targetAccountKey, it.previousAccountKey)
                },
            ).encode(), expectedRemoteVersion = remoteRevision, expectedProviderVersion = before.revision,
        )
        // Runs after every read and before the replace; for reconnect rollbacks it does nothing,
        // since no source snapshot was taken.
        revalidateSource()
        return controller.bindings.replace(current, current.copy(
            revision = current.revision + 1L, generation = generation + 1L,
            direction = payload.target, pendingDirection = payload.previous,
            operations = current.operations + rollback, errorKey = "",
        ))
    }
}
