/*
 * Builds a proposal to re-create a calendar resource that the device still holds but the server no
 * longer has. A presence acceptance, built from the same dependencies, supplies the observation of
 * the binding, the local and remote snapshots, and the server state. The code then checks push
 * rights against the parent connection's principal, the matching keep request and any UID clashes.
 * Each observed source is revalidated before the proposal is built, and the closure handed to the
 * proposal repeats those checks with a fresh identity read.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DavDeviceCalendarRecreateReview(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments = CalendarOriginalDocuments(platformSecureTextStorage()),
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    private val principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
        ::readDefaultDavCalendarPrincipal,
) {
    /**
     * Prepares the recreation of a kept calendar resource that is present on the device but missing on the server,
     * after checking the principal's push rights, the kept original and that no server resource reuses its UIDs.
     */
    suspend fun prepare(
        id: String,
        generation: Long,
        resourceId: String,
        revisionEpochMillis: Long = davCalendarEditRevisionMillis(),
    ): DavCalendarRecreationProposal = withContext(Dispatchers.Default) {
        val acceptance = DavDeviceCalendarPresenceAcceptance(
            bindings,
            deviceKey,
            source,
            originals,
            contents,
            containers,
            principalReader,
        )
        val observation = acceptance.prepare(id, generation, resourceId)
        val binding = observation.binding
        // The observation must belong to this reviewer's device key and the requested generation,
        // otherwise require throws IllegalArgumentException.
        require(binding.source.deviceKey == deviceKey && binding.generation == generation)
        val parent = requireNotNull(calendarConnectionReview(binding))
        val direction = DavDeviceCalendarDirectionPayload.decode(parent.payloadReference)
        val identity = source.identity(id, generation, principalReader)
        // Pushing needs DEVICE_TO_DAV rights and the same principal URL that the parent
        // connection's direction payload recorded.
        if (
            !identity.permits(DavDeviceDirection.DEVICE_TO_DAV) ||
            identity.principal.principalUrl != direction.principalUrl
        ) throw DavDeviceCalendarPushRejected("device.calendar.push_rights")
        require(observation.snapshot.localPresent && !observation.snapshot.remotePresent)
        // single throws unless exactly one keep matches resourceId.
        val request = binding.calendarKeeps.single { it.snapshot.resourceId == resourceId }
        val recipe = prepareDavCalendarRecreationRecipe(
            binding,
            request,
            observation.native,
            originals,
            revisionEpochMillis,
        )
        val snapshot = request.snapshot
        val before = loadDavCalendarKeptOriginal(binding, snapshot, originals)
        val server = observation.remote
        val uids = before.components.map { it.uid }.toSet()
        // Any server resource whose parsed components share a UID with the kept original blocks
        // recreation; parsing uses the kept original's interpretation time zone.
        if (server.resources.any { resource ->
                inspectCalendarOriginal(resource.icalendar, before.reference.interpretationTimeZone)
                    .any { it.uid in uids }
            }
        ) throw DavDeviceCalendarProjectionUnsupported("resource_identity")
        observation.revalidate()
        identity.revalidate()
        server.revalidate()
        DavCalendarRecreationProposal(
            observation,
            davCalendarKeepPushVersion(request),
            before.reference,
            recipe,
            identity.principal,
            revisionEpochMillis,
        ) {
            // Passed to the proposal, this repeats the revalidations, rereads the identity and
            // throws DavDeviceCalendarSourceChanged if rights were lost or the principal differs
            // from the one captured above.
            observation.revalidate()
            identity.revalidate()
            server.revalidate()
            val fresh = source.identity(id, generation, principalReader)
            if (!fresh.permits(DavDeviceDirection.DEVICE_TO_DAV) || fresh.principal != identity.principal) {
                throw DavDeviceCalendarSourceChanged()
            }
            fresh.revalidate()
        }
    }
}
