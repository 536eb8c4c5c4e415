/*
 * Builds, for one device calendar binding, a list of per-resource keep choices and a list of sync
 * problems. review first checks the binding's generation and, through owned, its device, kind,
 * phase, seed state and container permission. It then snapshots the principal identity, the server
 * inventory and the local inventory. Each mapped resource that the binding does not already keep
 * is compared against the server, and any difference becomes a choice that carries a checkpoint,
 * projected frames and a deferred call to reviewDavDeviceBinding. Finally the identity, server,
 * binding and local revision are checked again, so a result is only returned if none of them moved
 * during the loop.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DavDeviceCalendarKeepReview(
    internal val bindings: EncryptedDavDeviceBindings,
    internal val deviceKey: String,
    internal val source: DavDeviceCalendarSourceReader,
    internal val originals: CalendarOriginalDocuments,
    internal val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    internal val principalReader: suspend (
        AccountDraft,
        CalendarCollection,
    ) -> CalendarPrincipalIdentity = defaultPrincipalReader,
    internal val writer: DavDeviceCalendarKeepWriter = defaultDavDeviceCalendarKeepWriter(),
) {
    /**
     * The work runs on Dispatchers.Default. A missing binding or a generation that differs from
     * the stored one fails with IllegalArgumentException before anything is read.
     */
    suspend fun review(id: String, generation: Long): DavDeviceCalendarKeepReviewResult =
        withContext(Dispatchers.Default) {
            val binding = requireNotNull(bindings.get(id))
            require(binding.generation == generation)
            owned(binding)
            val identity = source.identity(id, generation, principalReader)
            // Review only proceeds when the identity allows the DAV_TO_DEVICE direction.
            require(identity.permits(DavDeviceDirection.DAV_TO_DEVICE))
            val server = source.inventory(id, generation)
            // The revision of this snapshot is compared again after the loop to detect local edits
            // made while reviewing.
            val inventory = contents.inventory(binding)
            val choices = mutableListOf<DavDeviceCalendarKeepChoice>()
            val problems = mutableListOf<DavDeviceCalendarSyncProblem>()
            // Several mappings can share one resourceId, so ids are deduplicated before the kept
            // ones are filtered out. For example, ids a, a, b become a, b, and if b is kept only a
            // remains.
            val resources = binding.mappings
                .map { it.resourceId }
                .distinct()
                .filterNot(binding::keepsCalendarResource)
            for (resourceId in resources) {
                try {
                    // The same candidates go to the local review as a set and to the checkpoint as
                    // retainedEchoIds, so both work from one list.
                    val prunedRetainedIds =
                        davCalendarEchoRetentionCandidates(binding, resourceId)
                    val local = reviewDavDeviceCalendarLocalResource(
                        binding,
                        resourceId,
                        inventory,
                        originals,
                        prunedRetainedIds.toSet(),
                    )
                    // This is a case-insensitive set comparison, so order and duplicates are
                    // ignored. For example, participants "A" and "a" equal a mailbox set of "a".
                    // Any difference is reported as principal_changed instead of offering a
                    // choice.
                    val principalUnchanged = davCalendarKeptParticipants(binding, local)
                        .map(String::lowercase).toSet() == identity.mailboxAddresses
                            .map(String::lowercase).toSet()
                    if (principalUnchanged) {
                        // The match uses member identity built from the collection id, not raw
                        // href equality. If no resource matches, or more than one does,
                        // singleOrNull yields null, which is reported as remote_removed.
                        val remote = server.resources.singleOrNull {
                            davDeviceCalendarMemberIdentity(
                                binding.source.collectionId, it.href,
                            ) == davDeviceCalendarMemberIdentity(
                                binding.source.collectionId, resourceId,
                            )
                        }
                        if (remote == null) {
                            problems += DavDeviceCalendarSyncProblem(
                                "device.calendar.remote_removed",
                                resourceId,
                            )
                        } else {
                            val document = originals.load(local.original)
                            // Unchanged on both sides: nothing to offer for keeping.
                            if (local.hasChanges ||
                                document.text != remote.icalendar ||
                                calendarMailEtagIdentity(local.expectedRemoteVersion) !=
                                calendarMailEtagIdentity(remote.etag)
                            ) {
                                // Remote text is published only when it differs from the stored
                                // original, with the local original passed along to publish.
                                // Otherwise the existing reference is reused.
                                val reviewedOriginal = if (document.text != remote.icalendar) {
                                    originals.publish(remote.icalendar, local.original).reference
                                } else {
                                    local.original
                                }
                                // The checkpoint is taken against the reviewed original and the
                                // pre-loop inventory. The deferred action reuses this same
                                // checkpoint, so applying a choice refers to what was previewed.
                                val checkpoint =
                                    DavDeviceCalendarKeptCheckpoint.capture(
                                        binding,
                                        inventory,
                                        remote,
                                        reviewedOriginal,
                                        originals,
                                        retainedEchoIds = prunedRetainedIds,
                                    )
                                val projection = prepareDavDeviceCalendarProjection(
                                    remote,
                                    originals,
                                    reviewedOriginal,
                                    identity.mailboxAddresses,
                                )
                                // Each projected event becomes a frame with a copied value map and
                                // an empty final list.
                                val frames = projection.events.map {
                                    DavDeviceCalendarKeptFrame(
                                        it.values.toMap(),
                                        it.attendees,
                                        it.reminders,
                                        emptyList(),
                                    )
                                }
                                // The trailing lambda captures this review's id, generation,
                                // identity, server snapshot and checkpoint, and hands them to
                                // reviewDavDeviceBinding.
                                choices += DavDeviceCalendarKeepChoice(
                                    resourceId,
                                    checkpoint.localPreview(),
                                    frames,
                                    checkpoint.missingLocalPreview(),
                                    checkpoint.missingRemotePreview(),
                                ) {
                                    reviewDavDeviceBinding(
                                        id,
                                        binding,
                                        identity,
                                        server,
                                        generation,
                                        remote,
                                        inventory,
                                        checkpoint,
                                        reviewedOriginal,
                                        resourceId,
                                    )
                                }
                            }
                        }
                    } else {
                        problems += DavDeviceCalendarSyncProblem(
                            "device.calendar.principal_changed",
                            resourceId,
                        )
                    }
                } catch (exception: DavDeviceCalendarKeptChangesUnavailable) {
                    // These three exception types are turned into per-resource problems, so one
                    // failing resource does not stop the others. For example, a baseline code "x"
                    // becomes "device.calendar.baseline.x". Any other exception aborts the whole
                    // review.
                    problems += DavDeviceCalendarSyncProblem(
                        "device.calendar.baseline.${exception.code}",
                        resourceId,
                    )
                } catch (exception: DavDeviceCalendarBaselineUnavailable) {
                    problems += DavDeviceCalendarSyncProblem(
                        "device.calendar.baseline.${exception.code}",
                        resourceId,
                    )
                } catch (exception: DavDeviceCalendarProjectionUnsupported) {
                    problems += DavDeviceCalendarSyncProblem(
                        "device.calendar.projection.${exception.code}",
                        resourceId,
                    )
                }
            }
            // Revalidation happens after all choices are built, so a change to the identity or the
            // server during the loop invalidates the result.
            identity.revalidate()
            server.revalidate()
            // This compares the stored binding by equality with the one read at the start. Any
            // change discards every collected choice.
            if (bindings.get(id) != binding) {
                throw DavDeviceBindingChanged()
            }
            val current = contents.inventory(binding)
            if (current.revision != inventory.revision) {
                throw DavDeviceBindingChanged()
            }
            DavDeviceCalendarKeepReviewResult(
                choices.toList(),
                problems.toList(),
            )
        }

    /**
     * Checks the preconditions for acting on this binding. A binding-level mismatch fails via
     * require, missing container support or permission raises permission_required, and an owner
     * that is not ready or has a different provider raises DavDeviceBindingChanged.
     */
    internal suspend fun owned(binding: DavDeviceBinding) {
        require(binding.source.deviceKey == deviceKey && binding.source.kind == DavDeviceKind.CALENDAR &&
            binding.phase == DavDevicePhase.ACTIVE && binding.initialSeedComplete
        )
        // Unsupported containers and containers for a different device key both surface as
        // permission_required.
        if (
            !containers.supported || containers.deviceKey != deviceKey
        ) {
            throw DavDeviceCalendarProjectionUnsupported("permission_required")
        }
        if (!containers.hasPermission(DavDeviceKind.CALENDAR)) {
            throw DavDeviceCalendarProjectionUnsupported("permission_required")
        }
        // The inspected owner must be ready and report the same provider as the binding.
        val owner = containers.inspect(binding)
        if (!owner.ready || owner.provider != binding.provider) {
            throw DavDeviceBindingChanged()
        }
    }
}
