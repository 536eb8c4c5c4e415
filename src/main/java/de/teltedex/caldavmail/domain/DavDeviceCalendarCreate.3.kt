package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DavDeviceCalendarCreate(
    internal val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents,
    private val principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity,
    private val bridge: DavDeviceBridge,
    private val executor: DavDeviceCalendarCreateExecutor,
    private val claim: DavDeviceCalendarCreateClaim,
) {
    companion object {
        /**
         * The mutex lives in the companion object, so creates serialize across every instance and
         * account.
         */
        private val lock = Mutex()
    }

    /**
     * Under the shared lock, resolves the binding, checks the native master event and its
     * exceptions, publishes the composed original and runs a push-create operation for it.
     * An earlier unfinished push-create for the same master is resumed or recovered instead.
     */
    private suspend fun createInternal(
        id: String,
        generation: Long,
        masterId: String,
        proposal: DavCalendarUnmappedRetentionProposal?,
    ): Boolean = lock.withLock {
        proposal?.revalidate()
        val b = if (proposal != null) {
            current(id).also {
                require(
                    it == proposal.binding &&
                        proposal.payload.resourceId.isEmpty() &&
                        proposal.payload.masterId.isNotEmpty() &&
                        it.calendarConnectionReview()?.id == proposal.payload.reviewParentId
                )
            }
        } else {
            active(id, generation)
        }

        val previous = b.operations.lastOrNull {
            it.kind == DavDeviceOperationKind.PUSH_CREATE &&
                DavDeviceCalendarCreatePayload.decode(it.payloadReference).nativeFrames.containsKey(masterId)
        }
        // An earlier push-create for this master that reached any state other than NOT_APPLIED or
        // SUSPENDED is continued rather than duplicated. PREPARED resumes and every other state is
        // recovered. The two excluded states fall through and build again, reusing the earlier
        // href, UID and time zone.
        if (previous != null &&
            previous.state !in setOf(DavDeviceOperationState.NOT_APPLIED, DavDeviceOperationState.SUSPENDED)
        ) {
            return@withLock when (previous.state) {
                DavDeviceOperationState.PREPARED -> resumePrepared(id, previous.id)
                else -> recover(id, previous.id)
            }
        }

        val before = contents.inventory(b)
        // A proposal is bound to the native revision it was made against.
        if (proposal != null && before.revision != proposal.nativeRevision) {
            throw DavDeviceCalendarWritePreconditionChanged()
        }
        val master = before.events.single { it.id.toString() == masterId }
        if (!master["original_id"].isNullOrEmpty() || !master["originalInstanceTime"].isNullOrEmpty()) {
            throw DavDeviceCalendarProjectionUnsupported("master_identity")
        }
        // The master row together with its exception rows.
        val rows = before.events.filter { it.id == master.id || it["original_id"] == masterId }
        if (rows.any { !davCalendarNativeCreationUnmarked(it) }) {
            throw DavDeviceCalendarProjectionUnsupported("resource_identity")
        }
        val ids = rows.map { it.id.toString() }.toSet()
        // None of the captured rows may already be mapped.
        require(b.mappings.none { it.providerId in ids })
        val frames = captureDavCalendarCreateFrames(before, ids)

        val identity = source.identity(id, generation, principalReader)
        if (!identity.permits(DavDeviceDirection.DEVICE_TO_DAV)) {
            throw DavDeviceCalendarPushRejected("device.calendar.push_rights")
        }
        val server = source.inventory(id, generation)
        val old = previous?.let { DavDeviceCalendarCreatePayload.decode(it.payloadReference) }
        val token = newCalendarRecordId()
        val context = old?.proposed?.interpretationTimeZone
            ?: normalizeCalendarOriginalTimeZone(calendarOriginalDefaultTimeZone())
        val nativeUids = rows.mapNotNull { row -> row["uid2445"]?.takeIf { it.isNotEmpty() } }.toSet()
        val oldUid = old?.let { originals.load(it.proposed).components.first().uid }
        // The master and its exceptions may carry at most one distinct non-empty uid2445. On a
        // retry, that UID must also match the one in the earlier original.
        if (nativeUids.size > 1 || (oldUid != null && nativeUids.any { it != oldUid })) {
            throw DavDeviceCalendarProjectionUnsupported("resource_identity")
        }
        // The UID is chosen in order: the earlier original's UID, then the single native UID, then
        // one generated from the token.
        val uid = oldUid ?: nativeUids.singleOrNull() ?: "morga-device-$token"
        // The create is rejected when any server resource already uses this UID.
        if (server.resources.any { resource ->
                inspectCalendarOriginal(resource.icalendar, context).any { it.uid == uid }
            }
        ) {
            throw DavDeviceCalendarProjectionUnsupported("resource_identity")
        }
        val href = old?.resourceId ?: davCalendarCreationResourceId(b.source.collectionId, token)
        val text = composeDavCalendarNativeOriginal(
            frames.values.map { DavDeviceCalendarNativeBaseline.decode(it) },
            uid,
            context,
        )
        val original = if (old == null) {
            originals.publish(text, interpretationTimeZone = context)
        } else {
            originals.publish(text, old.proposed)
        }

        val p = DavDeviceCalendarCreatePayload(
            b.source,
            href,
            original.reference,
            before.calendar.encode(),
            frames,
            identity.mailboxAddresses,
            identity.principal.principalUrl,
            reviewParentId = proposal?.payload?.reviewParentId ?: "",
        )
        val op = DavDeviceOperation(
            newCalendarRecordId(),
            generation,
            DavDeviceOperationKind.PUSH_CREATE,
            if (proposal == null) DavDeviceOperationOrigin.USER_CHANGE else DavDeviceOperationOrigin.ADMINISTRATION,
            davCalendarResourceKey(href),
            p.encode(),
            nativeRevision = before.revision,
        )
        // Identity, server inventory and the proposal or active binding are checked again only
        // after preflight. This keeps the operation from being enqueued on state that changed
        // while it was composed.
        preflight(b, op, p, before)
        identity.revalidate()
        server.revalidate()
        if (proposal != null) {
            proposal.revalidate()
        } else {
            active(id, generation)
        }
        bridge.enqueue(b, op)
        bridge.run(id, op.id, executor)

        val result = current(id).operations.single { it.id == op.id }
        // The result is true only for a CONFIRMED operation whose claim is acknowledged. Because
        // of the short-circuit, acknowledge is never called for other states.
        result.state == DavDeviceOperationState.CONFIRMED && claim.acknowledge(id, op.id)
    }
}
