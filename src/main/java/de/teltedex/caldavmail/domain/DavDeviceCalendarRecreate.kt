/*
 * Stages and runs the recreation of a calendar resource on a device binding. stage revalidates a
 * proposal and checks the binding inside the bridge's calendar direction barrier. It then
 * publishes the recipe text and enqueues a PUSH_CREATE operation carrying an encoded payload.
 * runServer later finds that operation by id and runs or recovers it through the shared executor.
 * The executor takes its remote from the optional factory, falling back to the source reader when
 * the factory is absent or returns null.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarRecreate(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val remoteFactory: (
        suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote?
    )? = null,
) {
    private val bridge = DavDeviceBridge(bindings, deviceKey)
    private val executor =
        DavDeviceCalendarCreateExecutor(originals, contents) { binding, operation ->
            remoteFactory?.invoke(binding, operation)
                ?: source.remote(binding.id, operation)
        }

    suspend fun stage(proposal: DavCalendarRecreationProposal): DavDeviceBinding {
        proposal.revalidate()
        return bridge.calendarDirectionBarrier {
            val binding = proposal.observation.binding
            // Rejects the proposal if the stored binding differs from the one observed when the
            // proposal was built, or if it belongs to another device key.
            if (bindings.get(binding.id) != binding || binding.source.deviceKey != deviceKey) {
                throw DavDeviceBindingChanged()
            }
            // single throws if no keep, or more than one, matches the observed resource id.
            val request = binding.calendarKeeps.single {
                it.snapshot.resourceId == proposal.observation.snapshot.resourceId
            }
            // The keep's push version must still equal the version the proposal was made against.
            require(davCalendarKeepPushVersion(request) == proposal.requestVersion)
            // Refuses to stage while this resource has a confirmed recreation create that the keep
            // has not yet recorded as a completed transfer.
            require(
                binding.operations.none {
                    it.kind == DavDeviceOperationKind.PUSH_CREATE &&
                        it.entityKey == davCalendarResourceKey(request.snapshot.resourceId) &&
                        it.state == DavDeviceOperationState.CONFIRMED &&
                        it.id !in request.completedTransfers &&
                        davCalendarRecreationOperation(binding, it)
                }
            )
            // The published reference becomes the payload's proposed document.
            val published = originals.publish(proposal.recipe.text, proposal.historical)
            val review = requireNotNull(calendarConnectionReview(binding))
            val intent = DavCalendarRecreationIntent(
                review.id,
                request.id,
                proposal.requestVersion,
                proposal.revisionEpochMillis,
                proposal.recipe.nativeTargets,
                proposal.historical,
            )
            val payload = DavDeviceCalendarCreatePayload(
                source = binding.source,
                resourceId = request.snapshot.resourceId,
                proposed = published.reference,
                calendarSignature = proposal.observation.native.calendar.encode(),
                nativeFrames = captureDavCalendarRecreationFrames(
                    proposal.observation.native,
                    proposal.recipe.nativeBefore.values.map {
                        // Every frame kept before the recipe must carry an _id value, and those
                        // ids select which native frames are captured.
                        requireNotNull(decodeDavCalendarKeptFrame(it).values["_id"])
                    }.toSet(),
                ),
                participantAddresses = proposal.principal.mailboxAddresses,
                principalUrl = proposal.principal.principalUrl,
                recreation = intent,
            )
            bridge.enqueue(binding, DavDeviceOperation(
                id = newCalendarRecordId(),
                generation = binding.generation,
                kind = DavDeviceOperationKind.PUSH_CREATE,
                origin = DavDeviceOperationOrigin.ADMINISTRATION,
                entityKey = davCalendarResourceKey(payload.resourceId),
                payloadReference = payload.encode(),
                expectedProviderVersion = proposal.observation.native.revision,
            ))
        }
    }

    /**
     * PREPARED operations are run, DISPATCHING ones are recovered, and any other state is left as
     * is; the binding is re-read afterwards so the result reflects the executor's changes.
     */
    suspend fun runServer(id: String, operationId: String): DavDeviceBinding {
        val binding = requireNotNull(bindings.get(id))
        require(binding.source.deviceKey == deviceKey)
        // The operation must exist exactly once on the binding and must be a recreation create.
        val operation = binding.operations.single { it.id == operationId }
        require(davCalendarRecreationOperation(binding, operation))
        when (operation.state) {
            DavDeviceOperationState.PREPARED ->
                bridge.run(id, operation.id, executor)
            DavDeviceOperationState.DISPATCHING ->
                bridge.recover(id, operation.id, executor)
            else -> Unit
        }
        return requireNotNull(bindings.get(id))
    }
}
