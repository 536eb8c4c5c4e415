/*
 * Imports one unmapped CalDAV calendar resource into a device calendar that is bound to this
 * deviceKey, in three calls. prepare delegates to DavDeviceCalendarUnmappedRetention to build a
 * proposal. stage turns that proposal into a PULL_UPSERT operation under the bridge's calendar
 * direction barrier and enqueues it. run then executes or recovers that operation. Each step
 * rereads the bindings store and throws on any change since prepare instead of writing, and run
 * reports whether the operation ended CONFIRMED.
 */
package de.teltedex.caldavmail.domain

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DavDeviceCalendarReconnectImport(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
    private val principalReader: suspend (AccountDraft, CalendarCollection) ->
        CalendarPrincipalIdentity = ::readDefaultDavCalendarPrincipal,
) {
    /**
     * Built over the same bindings store and deviceKey, so barrier, enqueue, run and recover all
     * act on the bindings read here.
     */
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    /**
     * Builds a new retention helper on every call from the same collaborators (the writer is not
     * passed) and returns its proposal unchanged for stage.
     */
    suspend fun prepare(
        id: String,
        generation: Long,
        resourceId: String,
    ): DavCalendarUnmappedRetentionProposal = DavDeviceCalendarUnmappedRetention(
        bindings = bindings,
        deviceKey = deviceKey,
        source = source,
        originals = originals,
        contents = contents,
        containers = containers,
        principalReader = principalReader,
    ).prepare(id, generation, resourceId)

    suspend fun stage(
        proposal: DavCalendarUnmappedRetentionProposal,
    ): DavDeviceBinding = withContext(Dispatchers.Default) {
        proposal.revalidate()
        bridge.calendarDirectionBarrier {
            val binding = proposal.binding
            val observed = proposal.payload
            val current = bindings.get(binding.id)
            // Compares the whole binding with the snapshot in the proposal, so any change since
            // prepare aborts, including a new operation or a changed generation.
            if (current != binding || binding.source.deviceKey != deviceKey) {
                throw DavDeviceBindingChanged()
            }
            // Only a resource with a nonempty id and no native frames can be imported, and
            // requireNotNull below also demands a stored original.
            require(observed.resourceId.isNotEmpty() && observed.nativeFrames.isEmpty())
            val payload = DavDeviceCalendarWritePayload(
                source = binding.source,
                resourceId = observed.resourceId,
                original = requireNotNull(observed.original),
                participantAddresses = observed.participants,
                reviewParentId = observed.reviewParentId,
            )
            // The remote version pins the observed etag and the provider version pins the native
            // revision; run checks the etag again before writing.
            val op = DavDeviceOperation(
                id = newCalendarRecordId(),
                generation = binding.generation,
                kind = DavDeviceOperationKind.PULL_UPSERT,
                origin = DavDeviceOperationOrigin.ADMINISTRATION,
                entityKey = davCalendarResourceKey(payload.resourceId),
                payloadReference = payload.encode(),
                expectedRemoteVersion = observed.remoteVersion,
                expectedProviderVersion = proposal.nativeRevision,
            )
            require(davCalendarReconnectImportCanStart(binding, op))
            val before = contents.inventory(binding)
            // If the device calendar changed after prepare, staging stops here rather than
            // building a batch against stale contents.
            if (before.revision != proposal.nativeRevision) {
                throw DavDeviceCalendarWritePreconditionChanged()
            }
            val projection = loadDavDeviceCalendarWriteProjection(op, originals)
            // Rejects the import when the first projected event's UID already exists on the
            // device; the empty set excludes no existing events from that check.
            if (davCalendarNativeUidConflict(
                    before,
                    projection.events.first().originalComponent.uid,
                    emptySet(),
                )
            ) {
                throw DavDeviceCalendarProjectionUnsupported("resource_identity")
            }
            val dispatched = op.copy(state = DavDeviceOperationState.DISPATCHING)
            // The batch is prepared as if the operation were already DISPATCHING and attached to
            // the binding, while enqueue below receives the plain op and the unmodified binding.
            prepareDavDeviceCalendarBatch(
                binding = binding.copy(operations = binding.operations + dispatched),
                operation = dispatched,
                projection = projection,
                before = before,
            )
            bridge.enqueue(binding, op)
        }
    }

    /**
     * Returns true only if, after running or recovering, the stored operation's state is
     * CONFIRMED; any other state, including one that is not acted on, gives false.
     */
    suspend fun run(id: String, operationId: String): Boolean = withContext(Dispatchers.Default) {
        var binding = requireNotNull(bindings.get(id))
        require(binding.source.deviceKey == deviceKey)
        // single throws when no operation, or more than one, has this id.
        val op = binding.operations.single { it.id == operationId }
        require(davCalendarReconnectImportOperation(binding, op))
        when (op.state) {
            DavDeviceOperationState.PREPARED -> bridge.run(
                bindingId = id,
                operationId = op.id,
                executor = DavDeviceCalendarExecutor(
                    originals,
                    contents,
                    writer,
                    {
                        // Rereads the binding inside the check, because it may have changed
                        // between enqueue and execution.
                        val latest = requireNotNull(bindings.get(id))
                        val current = latest.operations.single { it.id == op.id }
                        if (!davCalendarReconnectImportCanStart(latest, current)) {
                            throw DavDeviceBindingChanged()
                        }
                        val identity = source.identity(id, op.generation, principalReader)
                        // The review parent is the operation named by reviewParentId; its
                        // direction payload holds the principal URL that the current identity must
                        // still match.
                        val parent = latest.operations.single {
                            it.id == DavDeviceCalendarWritePayload.decode(
                                op.payloadReference,
                            ).reviewParentId
                        }
                        val payload = DavDeviceCalendarWritePayload.decode(op.payloadReference)
                        if (!identity.permits(DavDeviceDirection.DAV_TO_DEVICE) ||
                            identity.principal.principalUrl !=
                            DavDeviceCalendarDirectionPayload.decode(parent.payloadReference)
                                .principalUrl
                        ) throw DavDeviceCalendarSourceChanged()
                        // Both sides are lowercased sets, so order, case and duplicates are
                        // ignored: "Ann" and "ann" match, but one extra or missing address fails.
                        val mailboxes = identity.mailboxAddresses.map {
                            it.lowercase(Locale.ROOT)
                        }.toSet()
                        val participants = payload.participantAddresses.map {
                            it.lowercase(Locale.ROOT)
                        }.toSet()
                        if (mailboxes != participants) {
                            throw DavDeviceCalendarSourceChanged()
                        }
                        val inventory = source.inventory(id, op.generation)
                        val resource = inventory.resources.singleOrNull {
                            it.href == payload.resourceId
                        } ?: throw DavDeviceCalendarSourceChanged()
                        // Compares etags through calendarMailEtagIdentity rather than as raw
                        // strings.
                        if (calendarMailEtagIdentity(resource.etag) !=
                            calendarMailEtagIdentity(op.expectedRemoteVersion)
                        ) throw DavDeviceCalendarSourceChanged()
                        val document = originals.load(payload.original)
                        // The remote iCalendar text must equal the stored original exactly, so any
                        // server edit stops the import.
                        if (document.text != resource.icalendar) {
                            throw DavDeviceCalendarSourceChanged()
                        }
                        if (!containers.hasPermission(DavDeviceKind.CALENDAR)) {
                            throw DavDeviceBindingChanged()
                        }
                        // The device container must be ready and still served by the provider
                        // recorded on the binding.
                        val owner = containers.inspect(latest)
                        if (!owner.ready || owner.provider != latest.provider) {
                            throw DavDeviceBindingChanged()
                        }
                        // The identity and inventory are revalidated last, after all comparisons
                        // have used them.
                        identity.revalidate()
                        inventory.revalidate()
                    },
                ),
            )
            // An operation left DISPATCHING is recovered with an executor that has no source
            // check.
            DavDeviceOperationState.DISPATCHING -> bridge.recover(
                id,
                op.id,
                DavDeviceCalendarExecutor(originals, contents, writer),
            )
            else -> Unit
        }
        // Reread after the bridge call, because the bridge updates the stored operation state.
        binding = requireNotNull(bindings.get(id))
        binding.operations.single {
            it.id == op.id
        }.state == DavDeviceOperationState.CONFIRMED
    }
}
