package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

/**
 * One sync pass of an active calendar binding, in the binding's direction: device edits of mapped
 * resources are pushed to the server and echoed back, then server changes are pulled onto the
 * device. Every step goes through the bridge's operations, so an interrupted pass resumes from the
 * stored binding; whatever stops a step comes back as a problem instead of an exception.
 */
class DavDeviceCalendarSync(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val sourceReader: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    private val principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
        defaultPrincipalReader,
    private val remoteFactory: (suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote)? = null,
) {
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    suspend fun sync(id: String, generation: Long): DavDeviceCalendarSyncResult {
        val problems = mutableListOf<DavDeviceCalendarSyncProblem>()
        try {
            var binding = active(id, generation)
            if (!containers.supported || !containers.hasPermission(DavDeviceKind.CALENDAR)) {
                return DavDeviceCalendarSyncResult(binding, listOf(DavDeviceCalendarSyncProblem("device.calendar.permission")))
            }
            if (binding.direction != DavDeviceDirection.DAV_TO_DEVICE) push(binding, problems)
            // Kept resources sync through their keeps; their problems do not hold back the pull.
            val kept = syncKept(active(id, generation))
            binding = active(id, generation)
            if (binding.direction != DavDeviceDirection.DEVICE_TO_DAV && problems.isEmpty()) pull(binding, problems)
            problems += kept
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: DavDeviceBindingChanged) {
            problems += DavDeviceCalendarSyncProblem("device.calendar.source_changed")
        } catch (cause: DavDeviceCalendarSourceChanged) {
            problems += DavDeviceCalendarSyncProblem("device.calendar.source_changed")
        } catch (cause: Exception) {
            problems += DavDeviceCalendarSyncProblem("device.calendar.sync_unavailable")
        }
        return DavDeviceCalendarSyncResult(bindings.get(id), problems.distinct())
    }

    /** Recovers kept requests left mid-dispatch and reports the keeps that still wait for a choice. */
    suspend fun recoverKept(id: String): List<DavDeviceCalendarSyncProblem> {
        val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
        val native = DavDeviceCalendarKeptNative(bindings, deviceKey, sourceReader, originals, contents)
        val problems = mutableListOf<DavDeviceCalendarSyncProblem>()
        for (keep in binding.calendarKeeps) {
            val interrupted = keep.state == DavDeviceOperationState.DISPATCHING ||
                keep.nativeStep?.state == DavDeviceOperationState.DISPATCHING
            if (interrupted) {
                try {
                    native.recover(id, keep.id)
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    problems += DavDeviceCalendarSyncProblem("device.calendar.sync_unavailable", keep.snapshot.resourceId)
                }
            }
        }
        val after = bindings.get(id) ?: return problems
        return problems + after.calendarKeeps.filter { it.state != DavDeviceOperationState.CONFIRMED }.map {
            DavDeviceCalendarSyncProblem(it.errorKey.ifEmpty { "device.calendar.kept_change" }, it.snapshot.resourceId)
        }
    }

    private suspend fun active(id: String, generation: Long): DavDeviceBinding {
        val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
        if (binding.source.deviceKey != deviceKey || binding.source.kind != DavDeviceKind.CALENDAR ||
            binding.generation != generation || binding.phase != DavDevicePhase.ACTIVE || !binding.initialSeedComplete
        ) throw DavDeviceBindingChanged()
        return binding
    }

    // Mapped resources with an edited device row are pushed one at a time; a confirmed push is
    // echoed back so the device holds what the server stored.
    private suspend fun push(binding: DavDeviceBinding, problems: MutableList<DavDeviceCalendarSyncProblem>) {
        val inventory = contents.inventory(binding)
        val dirty = inventory.events.filter { it["dirty"] == "1" }.mapTo(HashSet()) { it.id.toString() }
        val resources = binding.mappings.filter { it.providerId in dirty && !binding.keepsCalendarResource(it.resourceId) }
            .map { it.resourceId }.distinct()
        val push = DavDeviceCalendarPush(bindings, deviceKey, sourceReader, originals, contents, principalReader, remoteFactory)
        val echo = DavDeviceCalendarEcho(bindings, deviceKey, sourceReader, originals, contents, writer)
        for (resourceId in resources) {
            when (val result = push.push(binding.id, binding.generation, resourceId)) {
                is DavDeviceCalendarPushResult.AwaitingNative -> {
                    var echoed = echo.acknowledge(binding.id, binding.generation, result.operationId)
                    // A device edit made while the echo ran moves the calendar's version on; the echo
                    // drops its not-applied row after a version change and builds it again on the new
                    // version. Later in this pass a create's claim clears the binding's error key, after
                    // which only an explicit retry would build it, so it is built again here.
                    for (attempt in 1..2) {
                        if (echoed !is DavDeviceCalendarEchoResult.Blocked || echoed.reasonKey != "device.calendar.version_changed") break
                        echoed = echo.acknowledge(binding.id, binding.generation, result.operationId)
                    }
                    if (echoed is DavDeviceCalendarEchoResult.Blocked) {
                        problems += DavDeviceCalendarSyncProblem(echoed.reasonKey, resourceId, result.operationId)
                    }
                }
                is DavDeviceCalendarPushResult.Blocked ->
                    problems += DavDeviceCalendarSyncProblem(result.reasonKey, resourceId)
                is DavDeviceCalendarPushResult.ReadyForNative ->
                    problems += DavDeviceCalendarSyncProblem("device.calendar.kept_change", resourceId)
                DavDeviceCalendarPushResult.Unchanged -> Unit
            }
        }
        // Events made on the device (no mapping, no sync marks, no exception row) become new
        // server resources, unless the reconnect review kept them on the device only (the server is
        // asked for that only once the review kept something).
        val retained = if (binding.operations.none { it.kind == DavDeviceOperationKind.RETAIN_CALENDAR_UNMAPPED }) emptySet()
        else davCalendarUnmappedRetained(binding, inventory, sourceReader.inventory(binding.id, binding.generation),
            sourceReader.identity(binding.id, binding.generation, principalReader).principal, originals).native
        val managed = davCalendarManagedNativeIds(binding) + retained
        val create = DavDeviceCalendarCreate(bindings, deviceKey, sourceReader, originals, contents, writer, principalReader, remoteFactory)
        inventory.events.filter {
            it.id.toString() !in managed && it["deleted"] == "0" && it["original_id"].isNullOrEmpty() &&
                davCalendarNativeCreationUnmarked(it)
        }.forEach {
            if (!create.create(binding.id, binding.generation, it.id.toString())) {
                problems += DavDeviceCalendarSyncProblem("device.calendar.create_pending", nativeId = it.id.toString())
            }
        }
        // Resources whose device rows are all deleted are deleted on the server too.
        val deleted = inventory.events.filter { it["deleted"] == "1" }.mapTo(HashSet()) { it.id.toString() }
        val gone = binding.mappings.groupBy { it.resourceId }.filterValues { rows -> rows.all { it.providerId in deleted } }.keys
        val pushDelete = DavDeviceCalendarPushDelete(bindings, deviceKey, sourceReader, originals, contents, principalReader = principalReader)
        for (resourceId in gone) {
            val result = pushDelete.push(binding.id, binding.generation, resourceId)
            if (result is DavDeviceCalendarPushDeleteResult.Blocked) {
                problems += DavDeviceCalendarSyncProblem(result.reasonKey, resourceId)
            }
        }
    }

    // Each keep syncs its resource against its checkpoint in place of the plain push and pull: the
    // phone's changes are sent and confirmed on the phone through the keep's native step, the
    // server's are applied there; whatever stops a keep is a problem of its resource only.
    private suspend fun syncKept(binding: DavDeviceBinding): List<DavDeviceCalendarSyncProblem> {
        val keeps = binding.calendarKeeps.filter { it.state == DavDeviceOperationState.CONFIRMED }
        if (keeps.isEmpty()) return emptyList()
        val server = DavDeviceCalendarKeptServer(
            sourceReader.identity(binding.id, binding.generation, principalReader),
            sourceReader.inventory(binding.id, binding.generation),
        )
        val push = DavDeviceCalendarPush(bindings, deviceKey, sourceReader, originals, contents, principalReader, remoteFactory)
        val native = DavDeviceCalendarKeptNative(bindings, deviceKey, sourceReader, originals, contents)
        val problems = mutableListOf<DavDeviceCalendarSyncProblem>()
        for (keep in keeps) {
            try {
                when (val result = push.syncKept(binding.id, binding.generation, keep.id, server)) {
                    is DavDeviceCalendarPushResult.AwaitingNative -> native.confirm(binding.id, result.operationId)
                    is DavDeviceCalendarPushResult.ReadyForNative -> native.confirmObserved(result.observation)
                    is DavDeviceCalendarPushResult.Blocked ->
                        problems += DavDeviceCalendarSyncProblem(result.reasonKey, keep.snapshot.resourceId)
                    DavDeviceCalendarPushResult.Unchanged -> Unit
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: DavDeviceBindingChanged) {
                throw cause
            } catch (cause: Exception) {
                // A conflict or an unusable checkpoint names itself (device.calendar.kept.<code>).
                problems += DavDeviceCalendarSyncProblem(
                    (cause as? DavDeviceCalendarKeptChangesUnavailable)?.message ?: "device.calendar.kept_change",
                    keep.snapshot.resourceId,
                )
            }
        }
        return problems
    }

    // New and changed server resources are written onto the device as pull upserts, like the
    // initial seed but as changes the server's users made, unless the reconnect review kept them on
    // the server only (looked for, as in push, only once the review kept something).
    private suspend fun pull(start: DavDeviceBinding, problems: MutableList<DavDeviceCalendarSyncProblem>) {
        val server = sourceReader.inventory(start.id, start.generation)
        val identity = sourceReader.identity(start.id, start.generation, principalReader)
        val participants = identity.mailboxAddresses
        val retained = if (start.operations.none { it.kind == DavDeviceOperationKind.RETAIN_CALENDAR_UNMAPPED }) emptySet()
        else davCalendarUnmappedRetained(start, contents.inventory(start), server, identity.principal, originals).remote
        val executor = DavDeviceCalendarExecutor(originals, contents, writer, server::revalidate)
        for (resource in server.resources) {
            if (resource.href in retained) continue
            var binding = active(start.id, start.generation)
            val mapped = binding.mappings.filter { it.resourceId == resource.href }
            if (mapped.isNotEmpty() && mapped.all {
                    calendarMailEtagIdentity(it.remoteVersion) == calendarMailEtagIdentity(resource.etag)
                }
            ) continue
            if (binding.keepsCalendarResource(resource.href)) continue
            val stored = originals.publish(resource.icalendar, mapped.firstNotNullOfOrNull { it.original })
            val projection = prepareDavDeviceCalendarProjection(resource, originals, stored.reference, participants)
            val before = contents.inventory(binding)
            val operation = DavDeviceOperation(
                newCalendarRecordId(),
                binding.generation,
                DavDeviceOperationKind.PULL_UPSERT,
                DavDeviceOperationOrigin.USER_CHANGE,
                davCalendarResourceKey(projection.resourceId),
                DavDeviceCalendarWritePayload.of(binding.source, projection).encode(),
                projection.remoteVersion,
                before.revision,
            )
            binding = bridge.enqueue(binding, operation)
            bridge.run(binding.id, operation.id, executor)
            val after = active(binding.id, binding.generation)
            if (after.operations.single { it.id == operation.id }.state != DavDeviceOperationState.CONFIRMED) {
                problems += DavDeviceCalendarSyncProblem(
                    after.errorKey.ifEmpty { "device.calendar.explicit_retry_required" },
                    resource.href,
                    operation.id,
                )
            }
        }
    }
}
