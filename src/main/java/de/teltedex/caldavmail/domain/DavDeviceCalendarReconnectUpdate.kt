/*
 * Prepares, then stages, a device-to-DAV push that rewrites one kept calendar resource after a
 * reconnection review. prepare observes the binding and checks push rights and the principal
 * against the review payload. It also checks that the stored original still matches the remote
 * resource, then builds the local-choice recipe and a reply. It returns a proposal that carries a
 * recheck block. stage calls the proposal's revalidate and, inside the calendar direction barrier,
 * confirms the binding is unchanged, publishes the scheduled text as a new original and enqueues a
 * PUSH_UPSERT operation.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds a compatible reconnection update from one observed original. */
class DavDeviceCalendarReconnectUpdate(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    private val principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
        ::readDefaultDavCalendarPrincipal,
    private val reader: AccountCalendarEventReader = defaultCalendarEventReader(),
) {
    /**
     * Runs on Dispatchers.Default; revisionEpochMillis is fixed once, so the recipe, the reply and
     * the later recheck all use the same timestamp.
     */
    suspend fun prepare(
        id: String,
        generation: Long,
        resourceId: String,
        revisionEpochMillis: Long = davCalendarEditRevisionMillis(),
    ): DavCalendarReconnectUpdateProposal = withContext(Dispatchers.Default) {
        val acceptance = DavDeviceCalendarPresenceAcceptance(
            bindings, deviceKey, source, originals, contents, containers, principalReader,
        )
        // The observation's binding, snapshot, native inventory and remote listing feed every
        // later check in this method.
        val observation = acceptance.prepare(id, generation, resourceId)
        // Fails when the binding has no connection review; the review's payload holds the
        // principal URL that the push must match.
        val parent = requireNotNull(observation.binding.calendarConnectionReview())
        val identity = source.identity(id, generation, principalReader)
        // Rejects the push if the source no longer grants device-to-DAV, or if its principal URL
        // differs from the one decoded from the review payload.
        if (!identity.permits(DavDeviceDirection.DEVICE_TO_DAV) ||
            identity.principal.principalUrl != DavDeviceCalendarDirectionPayload
                .decode(parent.payloadReference).principalUrl
        ) {
            throw DavDeviceCalendarPushRejected("device.calendar.push_rights")
        }
        // single throws if no keep request, or more than one, names this resource.
        val request = observation.binding.calendarKeeps.single {
            it.snapshot.resourceId == resourceId
        }
        // Only a confirmed request may be reconnected, and only if both its snapshot and the
        // current observation show the resource present locally and remotely and the kept resource
        // is settled.
        require(
            request.state == DavDeviceOperationState.CONFIRMED &&
                request.snapshot.localPresent && request.snapshot.remotePresent &&
                observation.snapshot.localPresent && observation.snapshot.remotePresent &&
                davCalendarKeptResourceSettled(observation.binding, 
                    request, observation.native,
                ),
        )
        val before = loadDavCalendarKeptOriginal(observation.binding, request.snapshot, originals)
        val resource = observation.remote.resources.single { it.href == resourceId }
        // The stored original must equal the remote iCalendar text, and both etags must agree
        // through calendarMailEtagIdentity, so the update builds on what the server now holds.
        require(
            before.text == resource.icalendar &&
                calendarMailEtagIdentity(resource.etag) ==
                    calendarMailEtagIdentity(request.snapshot.remoteVersion),
        )
        val recipe = prepareDavCalendarLocalChoiceRecipe(
            observation.binding, request, observation.native,
            before, originals, revisionEpochMillis,
        )
        // The remote etag and the native inventory revision travel as expectations, tying the
        // change to the state observed here.
        val update = DavDeviceCalendarOriginalUpdate(
            source = observation.binding.source,
            bindingId = observation.binding.id,
            generation = generation,
            resourceId = resourceId,
            previous = before.reference,
            expectedRemoteVersion = resource.etag,
            providerInventoryVersion = observation.native.revision,
            text = recipe.text, nativeFields = recipe.fields,
            participationEdits = recipe.participationEdits,
        )
        // The reply is a pair; its parts go into the proposal, and the whole pair is compared
        // again in the recheck block.
        val reply = source.prepareReply(
            id, generation, update, revisionEpochMillis, reader,
        )
        // Revalidating after the slow steps catches a change made during preparation before the
        // proposal is returned.
        observation.revalidate()
        identity.revalidate()
        DavCalendarReconnectUpdateProposal(
            observation, davCalendarKeepPushVersion(request), recipe,
            identity.principal, revisionEpochMillis, reply.first, reply.second,
        ) {
            // The recheck repeats both revalidations and reads the source identity again, which
            // must keep the push right and the same principal. It then rebuilds the reply from the
            // same inputs; any difference raises DavDeviceCalendarSourceChanged.
            observation.revalidate()
            identity.revalidate()
            val fresh = source.identity(id, generation, principalReader)
            if (!fresh.permits(DavDeviceDirection.DEVICE_TO_DAV) ||
                fresh.principal != identity.principal
            ) {
                throw DavDeviceCalendarSourceChanged()
            }
            fresh.revalidate()
            val currentReply = source.prepareReply(
                id, generation, update, revisionEpochMillis, reader,
            )
            if (currentReply != reply) throw DavDeviceCalendarSourceChanged()
        }
    }

    suspend fun stage(
        proposal: DavCalendarReconnectUpdateProposal,
    ): DavDeviceBinding {
        // The proposal is rechecked before the barrier is taken.
        proposal.revalidate()
        val bridge = DavDeviceBridge(bindings, deviceKey)
        return bridge.calendarDirectionBarrier {
            val binding = proposal.observation.binding
            val current = bindings.get(binding.id)
            // Any change since prepare, such as a new generation or edited keeps, makes the
            // binding unequal and aborts with DavDeviceBindingChanged.
            if (current != binding || binding.source.deviceKey != deviceKey) {
                throw DavDeviceBindingChanged()
            }
            val request = binding.calendarKeeps.single {
                it.snapshot.resourceId == proposal.observation.snapshot.resourceId
            }
            // The keep request's push version must still equal the one captured in prepare.
            require(
                davCalendarKeepPushVersion(request) == proposal.requestVersion,
            )
            val previous = request.snapshot.remoteOriginal
            // The scheduled text is published against the previous remote original; a returned
            // reference equal to it means nothing new was stored, so it is rejected.
            val saved = originals.publish(proposal.scheduledText, previous)
            require(saved.reference != previous)
            // The push expects the snapshot's remote version and the observed provider revision.
            // Its payload carries the kept before, targets and creates, the reply and the review
            // parent id.
            DavDeviceBridge(bindings, deviceKey).enqueue(binding, DavDeviceOperation(
                    id = newCalendarRecordId(), generation = binding.generation,
                    kind = DavDeviceOperationKind.PUSH_UPSERT,
                    origin = DavDeviceOperationOrigin.ADMINISTRATION,
                    entityKey = davCalendarResourceKey(request.snapshot.resourceId),
                    payloadReference = DavDeviceCalendarPushPayload(
                        source = binding.source, resourceId = request.snapshot.resourceId,
                        previous = previous, proposed = saved.reference,
                        participantAddresses = request.snapshot.participants,
                        principalUrl = proposal.principal.principalUrl,
                        nativeFields = proposal.recipe.fields,
                        keepRequestId = request.id,
                        keepRequestVersion = proposal.requestVersion,
                        keptBefore = proposal.recipe.nativeBefore,
                        keptTargets = proposal.recipe.nativeTargets,
                        revisionEpochMillis = proposal.revisionEpochMillis,
                        schemaVersion = request.snapshot.schemaVersion,
                        keptCreates = proposal.recipe.nativeCreates,
                        reply = proposal.reply,
                        reviewParentId = requireNotNull(binding.calendarConnectionReview()).id,
                    ).encode(),
                    expectedRemoteVersion = request.snapshot.remoteVersion,
                    expectedProviderVersion = proposal.observation.native.revision,
                ),
            )
        }
    }
}
