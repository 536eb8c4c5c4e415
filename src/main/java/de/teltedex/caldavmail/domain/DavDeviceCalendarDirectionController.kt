/*
 * Coordinates the direction change of one device calendar binding. finishPrevious syncs and then
 * re-reviews, and request hands a reviewed plan to requestCalendarDirection. retry,
 * abortUnstarted, requestRollback and resume drive the generation's CONFIGURE_CALENDAR operation
 * through a bridge that shares this controller's binding store and device key. Those four paths
 * run on Dispatchers.Default and do their final step inside bridge.calendarDirectionBarrier.
 * resume passes sourceCheckpoint to the executor, and that checkpoint revalidates container
 * ownership, identity, participant addresses and the remote revision before execution. resume
 * turns every failure except cancellation into coded problems instead of throwing.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reviews, requests, resumes and rolls back the sync direction of one device calendar binding. */
class DavDeviceCalendarDirectionController(
    internal val bindings: EncryptedDavDeviceBindings,
    internal val deviceKey: String,
    internal val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    internal val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    internal val configuration: DavDeviceCalendarConfiguration = defaultDavDeviceCalendarConfiguration(),
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
    internal val principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
        defaultPrincipalReader,
    private val remoteFactory: (suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote)? = null,
) {
    /**
     * Built from the same bindings and deviceKey, so bridge runs and recoveries change the records
     * that switching, operation and resume read back.
     */
    internal val bridge = DavDeviceBridge(bindings, deviceKey)

    /**
     * A new review is built on each call and receives no writer or remoteFactory.
     */
    private fun review() = DavDeviceCalendarDirectionReview(bindings, deviceKey, source, originals, contents, containers, principalReader)

    /** Sync one previous-state handoff and return its review, carrying any sync problems. */
    suspend fun finishPrevious(id: String, generation: Long, target: DavDeviceDirection): DavDeviceCalendarDirectionPlan {
        val sync = DavDeviceCalendarSync(
            bindings, deviceKey, source, originals, contents, writer, containers, principalReader, remoteFactory)
        // The sync runs first, so the review below sees the state after the sync.
        val result = sync.sync(id, generation)
        val plan = review().review(id, generation, target)
        // With no sync problems the review's plan is returned as is. Otherwise a copy keeps the
        // review's revisions, lists the sync problems first and removes duplicates, and its final
        // lambda argument only throws DavDeviceCalendarDirectionReviewChanged.
        return if (result.problems.isEmpty()) plan else DavDeviceCalendarDirectionPlan(
            id, generation, plan.revision, plan.previous,
            target, plan.nativeRevision, plan.remoteRevision,
            (result.problems + plan.problems).distinct()) {
            throw DavDeviceCalendarDirectionReviewChanged()
        }
    }

    /** Request the reviewed direction change. */
    suspend fun request(plan: DavDeviceCalendarDirectionPlan): DavDeviceBinding = withContext(Dispatchers.Default) {
        requestCalendarDirection(plan)
    }

    internal suspend fun owner(b: DavDeviceBinding) {
        // The code "direction_permission" is what resume reports as a problem when this throws.
        if (!containers.supported || containers.deviceKey != deviceKey || !containers.hasPermission(DavDeviceKind.CALENDAR)) {
            throw DavDeviceCalendarProjectionUnsupported("direction_permission")
        }
        val state = containers.inspect(b)
        // A container that is not ready, or whose provider differs from the binding's, counts as a
        // changed binding.
        if (!state.ready || state.provider != b.provider) throw DavDeviceBindingChanged()
    }

    internal suspend fun sourceCheckpoint(b: DavDeviceBinding, op: DavDeviceOperation) {
        owner(b)
        val p = DavDeviceCalendarDirectionPayload.decode(op.payloadReference)
        // The payload must match the binding as it stands: same source, previous equal to the
        // current direction, target equal to the pending direction, and a non-blank principal URL.
        require(p.source == b.source && p.previous == b.direction && p.target == b.pendingDirection && p.principalUrl.isNotBlank())
        // A reconnect rollback is checked only against its parent and returns before the identity
        // and inventory checks. The parent must be a confirmed CONFIGURE_CALENDAR that is not
        // itself a rollback, and its change is rebuilt with its target key first and its previous
        // key second. single throws unless exactly one operation has the rollbackOf id.
        if (p.reconnect != null && p.rollbackOf.isNotEmpty()) {
            val parent = b.operations.single { it.id == p.rollbackOf }
            val original = DavDeviceCalendarDirectionPayload.decode(parent.payloadReference)
            require(parent.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR && parent.state == DavDeviceOperationState.CONFIRMED &&
                original.source == b.source && original.rollbackOf.isEmpty() && original.reconnect != null &&
                p.reconnect == DavCalendarConnectionChange(original.reconnect.targetAccountKey, original.reconnect.previousAccountKey))
            return
        }
        val identity = source.identity(b.id, b.generation, principalReader)
        // The source must still permit the target direction under the same principal URL.
        if (!identity.permits(p.target) || identity.principal.principalUrl != p.principalUrl) {
            throw DavDeviceCalendarSourceChanged()
        }
        // Addresses are compared as lowercase sets, so {"A@x"} matches {"a@x"}, but one extra or
        // missing address fails. Every distinct mapped resource must have a confirmed source
        // point.
        val addresses = identity.mailboxAddresses.map(String::lowercase).toSet()
        for (href in b.mappings.map(DavDeviceMapping::resourceId).distinct()) {
            val point = davCalendarConfirmedSource(b, href) ?: throw DavDeviceCalendarSourceChanged()
            if (point.participantAddresses.map(String::lowercase).toSet() != addresses) throw DavDeviceCalendarSourceChanged()
        }
        val remote = source.inventory(b.id, b.generation)
        // The remote inventory must still have the revision that the operation recorded when it
        // was prepared.
        if (remote.revision != op.expectedRemoteVersion) throw DavDeviceCalendarSourceChanged()
        // Both are revalidated only after every comparison has passed.
        identity.revalidate()
        remote.revalidate()
    }

    /**
     * Recomputes the inventory revision for the state before the change. The three calendar
     * columns are overlaid with the payload's values, and because map addition lets the right side
     * win, they replace what after holds. Events, attendees, reminders and extended properties are
     * kept.
     */
    internal fun beforeRevision(b: DavDeviceBinding, op: DavDeviceOperation, after: DavDeviceCalendarInventory): String {
        val p = DavDeviceCalendarDirectionPayload.decode(op.payloadReference)
        val calendar = DavDeviceCalendarRow.of(after.calendar.values + mapOf(
            "calendar_access_level" to p.setup.access(b).toString(),
            "cal_sync2" to p.setup.token(b),
            "cal_sync3" to p.previousMarker,
        ))
        return DavDeviceCalendarInventory.create(b, calendar, after.events, after.attendees, after.reminders, after.extendedProperties).revision
    }

    internal suspend fun switching(id: String, generation: Long): DavDeviceBinding {
        val it = bindings.get(id) ?: throw DavDeviceBindingChanged()
        // A missing binding throws DavDeviceBindingChanged, while a wrong device, kind, phase or
        // generation fails the require.
        require(it.source.deviceKey == deviceKey && it.source.kind == DavDeviceKind.CALENDAR && it.phase == DavDevicePhase.SWITCHING && it.generation == generation)
        return it
    }

    /**
     * Throws unless the binding's current generation has exactly one CONFIGURE_CALENDAR operation.
     */
    internal fun operation(b: DavDeviceBinding) = b.operations.single {
        it.generation == b.generation && it.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR
    }

    /** Retry the pending direction change under the calendar direction barrier. */
    suspend fun retry(id: String, generation: Long): DavDeviceBinding = withContext(Dispatchers.Default) {
        bridge.calendarDirectionBarrier { retryAttempt(id, generation) }
    }

    /** Abort a direction change that has not started, under the calendar direction barrier. */
    suspend fun abortUnstarted(id: String, generation: Long): DavDeviceBinding = withContext(Dispatchers.Default) {
        bridge.calendarDirectionBarrier { abortUnstartedDirection(id, generation) }
    }

    /** Recover an in-flight direction operation, then request its rollback under the barrier. */
    suspend fun requestRollback(id: String, generation: Long): DavDeviceBinding = withContext(Dispatchers.Default) {
        val before = switching(id, generation)
        val original = operation(before)
        // An operation still DISPATCHING is recovered first. The no-op lambda sits in the slot
        // where resume passes sourceCheckpoint.
        if (original.state == DavDeviceOperationState.DISPATCHING) {
            bridge.recover(id, original.id, DavDeviceCalendarDirectionExecutor(contents, configuration) { _, _ -> })
        }
        // The barrier is taken only after recovery, and the rollback lambda works from the id and
        // generation rather than from before.
        bridge.calendarDirectionBarrier {
            DavDeviceCalendarDirectionControllerRequestRollbackLambda(this@DavDeviceCalendarDirectionController, id, generation)()
        }
    }

    /** Resume a pending direction change and report what blocks it. */
    suspend fun resume(id: String, generation: Long): DavDeviceCalendarSyncResult = withContext(Dispatchers.Default) {
        val problems = mutableListOf<DavDeviceCalendarSyncProblem>()
        // Every code gets the "device.calendar.direction." prefix, for example "unavailable"
        // becomes "device.calendar.direction.unavailable".
        fun blocked(code: String) = problems.add(DavDeviceCalendarSyncProblem("device.calendar.direction.$code"))
        try {
            val b = bindings.get(id) ?: throw DavDeviceBindingChanged()
            require(b.source.deviceKey == deviceKey && b.source.kind == DavDeviceKind.CALENDAR && b.generation == generation)
            val operation = b.operations.single { it.generation == generation && it.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR }
            // A connection-review operation is never executed here and is reported as needing
            // reconciliation.
            if (isCalendarConnectionReview(operation)) {
                blocked("reconciliation_required")
                return@withContext DavDeviceCalendarSyncResult(b, problems)
            }
            // Active bindings, or detached ones whose confirmed change ends detached, need no further execution.
            val settled = b.phase == DavDevicePhase.ACTIVE || (b.phase == DavDevicePhase.DETACHED &&
                operation.state == DavDeviceOperationState.CONFIRMED &&
                davCalendarDirectionCompletionPhase(operation) == DavDevicePhase.DETACHED)
            // An unsettled binding must be SWITCHING. PREPARED is run, DISPATCHING is recovered,
            // CONFIRMED needs nothing, and any other state needs an explicit retry.
            if (!settled) {
                require(b.phase == DavDevicePhase.SWITCHING)
                val executor = DavDeviceCalendarDirectionExecutor(contents, configuration, ::sourceCheckpoint)
                when (operation.state) {
                    DavDeviceOperationState.PREPARED -> bridge.run(id, operation.id, executor)
                    DavDeviceOperationState.DISPATCHING -> bridge.recover(id, operation.id, executor)
                    DavDeviceOperationState.CONFIRMED -> Unit
                    else -> blocked("explicit_retry_required")
                }
                // Reread because the bridge changes the stored binding, which leaves b stale.
                val current = bindings.get(id) ?: throw DavDeviceBindingChanged()
                val confirmed = current.operations.single { it.id == operation.id }
                // An operation still DISPATCHING has an unknown outcome, and any other state that
                // is not confirmed needs an explicit retry.
                if (confirmed.state != DavDeviceOperationState.CONFIRMED) blocked(
                    if (confirmed.state == DavDeviceOperationState.DISPATCHING) "unknown_outcome" else "explicit_retry_required")
                // The finishing lambda runs under the barrier only when nothing was blocked, which
                // means the operation is confirmed.
                if (problems.isEmpty()) bridge.calendarDirectionBarrier {
                    DavDeviceCalendarDirectionControllerResumeLambda(this@DavDeviceCalendarDirectionController, id, generation, confirmed)()
                }
            } else {
                // A settled binding must hold a confirmed operation whose target equals the
                // binding's current direction.
                require(operation.state == DavDeviceOperationState.CONFIRMED &&
                    DavDeviceCalendarDirectionPayload.decode(operation.payloadReference).target == b.direction)
            }
        } catch (err: CancellationException) { throw err
        } catch (err: DavDeviceBindingChanged) { blocked("source_changed")
        } catch (err: DavDeviceCalendarSourceChanged) { blocked("source_changed")
        } catch (err: DavDeviceCalendarDirectionReviewChanged) { blocked("review_changed")
        } catch (err: DavDeviceCalendarProjectionUnsupported) { blocked(err.code)
        } catch (err: Exception) { blocked("unavailable")
        }
        // Reread even after a failure. Every DISPATCHING operation of any generation adds an
        // unknown_outcome problem carrying its id.
        val latest = bindings.get(id)
        latest?.operations?.filter { it.state == DavDeviceOperationState.DISPATCHING }?.forEach {
            problems.add(
                DavDeviceCalendarSyncProblem("device.calendar.direction.unknown_outcome", operationId = it.id),
            )
        }
        // distinct drops repeated problems, but an unknown_outcome with an operationId stays apart
        // from one without. latest is null if the binding is gone.
        DavDeviceCalendarSyncResult(latest, problems.distinct())
    }
}
