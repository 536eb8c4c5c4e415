package de.teltedex.caldavmail.domain

// This file shows part of the class DavDeviceCalendarCreate. This part holds the suspending
// preflight step, which builds the confirmed parent operation and the dispatching claim
// operation, then prepares the calendar batch from the loaded write projection.
// Members used by this part:
// private val originals: CalendarOriginalDocuments
class DavDeviceCalendarCreate(private val originals: CalendarOriginalDocuments) {

    private suspend fun preflight(
        b: DavDeviceBinding,
        op: DavDeviceOperation,
        p: DavDeviceCalendarCreatePayload,
        before: DavDeviceCalendarInventory,
    ) {
        // Preflight version shared by the confirmed parent payload and the claim operation.
        val version = "\"morga-create-preflight\""
        // The parent's proposed calendar becomes its confirmed one.
        val parent = op.copy(
            payload = p.copy(confirmed = p.proposed, preflightEtag = version).encode(),
            state = DavDeviceOperationState.CONFIRMED,
        )
        // The claim points back to op through parentOperation and reuses the preflight version,
        // with before.revision as its base revision.
        val claim = DavDeviceOperation(
            newCalendarRecordId(), b.generation, DavDeviceOperationKind.PULL_UPSERT,
            DavDeviceOperationOrigin.ADMINISTRATION, op.entityKey,
            DavDeviceCalendarWritePayload(
                b.source, p.resourceId, p.proposed, p.participantAddresses,
                parentOperation = op.id,
            ).encode(),
            version, before.revision, DavDeviceOperationState.DISPATCHING,
        )
        // The batch is prepared against this view, which adds the confirmed parent and the
        // dispatching claim to the binding's operations; b itself is left as passed in.
        val view = b.copy(operations = b.operations + parent + claim)
        val projection = loadDavDeviceCalendarWriteProjection(claim, originals)
        prepareDavDeviceCalendarBatch(view, claim, projection, before)
    }

    companion object
}
