/*
 * Decides whether a calendar device binding may change its sync direction, or pass a detached
 * review, by checking the stored binding against the platform calendar and the remote collection
 * and collecting coded problems. Container support, permission, kept resources, pending
 * operations, echoes, claims, ownership and rights are checked in that order, and the first that
 * fails returns a blocked plan at once. Once those gates pass, every mapped resource, every
 * unmapped remote resource and every unmanaged native event is checked, and all problems found are
 * collected without stopping. Before the plan is returned, the identity, the remote inventory, the
 * binding and the native revision are checked again, and a change throws. The returned plan holds
 * a checkpoint lambda that runs DavDeviceCalendarDirectionReviewWork over the same snapshots.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The collaborators marked internal are readable from the whole module, and the review passes this
 * instance as a whole into DavDeviceCalendarDirectionReviewWork. The principal reader is not
 * called here; it is handed to source.identity.
 */
class DavDeviceCalendarDirectionReview(
    private val bindings: EncryptedDavDeviceBindings,
    internal val deviceKey: String,
    internal val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    internal val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    internal val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    internal val principalReader:
    suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity = defaultPrincipalReader
) {
    /**
     * Runs on Dispatchers.Default. With detachedReview the binding must be in the DETACHED phase,
     * and requested may equal the current direction. An empty selectedAccountKey falls back to the
     * account key of the binding's connection source.
     */
    suspend fun review(
        id: String,
        generation: Long,
        requested: DavDeviceDirection,
        detachedReview: Boolean = false,
        selectedAccountKey: String = ""
    ): DavDeviceCalendarDirectionPlan = withContext(Dispatchers.Default) {
        // A missing binding throws DavDeviceBindingChanged. This is a different exception from the
        // one thrown when the binding changes later in the review.
        val accepted = bindings.get(id) ?: throw DavDeviceBindingChanged()
        // A failed require throws IllegalArgumentException instead of returning a blocked plan.
        // For example, an ACTIVE binding whose direction is BOTH, reviewed with requested BOTH and
        // detachedReview false, fails the last clause.
        require(
            accepted.source.deviceKey == deviceKey &&
                accepted.source.kind == DavDeviceKind.CALENDAR &&
                accepted.phase == if (detachedReview) {
                    DavDevicePhase.DETACHED
                } else {
                    DavDevicePhase.ACTIVE
                } &&
                accepted.initialSeedComplete &&
                accepted.generation == generation &&
                (detachedReview || requested != accepted.direction)
        )
        // One list is shared by every check. Each early return hands over whatever problems have
        // been gathered so far.
        val problems = mutableListOf<DavDeviceCalendarSyncProblem>()
        // A container layer that is unsupported, or that is bound to another device key, blocks
        // the review with a single "unavailable" problem.
        if (!containers.supported || containers.deviceKey != deviceKey) {
            problems +=
                problem(
                    "unavailable"
                )
            return@withContext blocked(
                id,
                generation,
                accepted,
                requested,
                problems
            )
        }
        if (!containers.hasPermission(DavDeviceKind.CALENDAR)) {
            problems += problem("permission_required")
            return@withContext blocked(
                id,
                generation,
                accepted,
                requested,
                problems
            )
        }
        // One problem is added for each keep that is unconfirmed, or whose native step is neither
        // absent nor confirmed. A DISPATCHING state on either the keep or its step reports
        // unknown_outcome, and any other such state reports native_confirmation_pending. The plan
        // is blocked whenever the readiness check fails, even if no keep matches the filter.
        if (!accepted.keptCalendarReadyForDirection()) {
            accepted.calendarKeeps
                .filter {
                    it.state != DavDeviceOperationState.CONFIRMED ||
                        it.nativeStep?.state !in setOf(
                            null,
                            DavDeviceOperationState.CONFIRMED
                        )
                }.forEach {
                    problems +=
                        problem(
                            if (it.state ==
                                DavDeviceOperationState.DISPATCHING
                            ) {
                                "unknown_outcome"
                            } else if (it.nativeStep?.state ==
                                DavDeviceOperationState.DISPATCHING
                            ) {
                                "unknown_outcome"
                            } else {
                                "native_confirmation_pending"
                            },
                            resource = it.snapshot.resourceId
                        )
                }
            return@withContext blocked(
                id,
                generation,
                accepted,
                requested,
                problems
            )
        }
        // Operations that are unconfirmed but already settled for this binding are skipped.
        // Operations still in DISPATCHING have an unknown result and report unknown_outcome, while
        // the rest report operation_pending.
        accepted.operations
            .filter {
                it.state != DavDeviceOperationState.CONFIRMED &&
                    !davCalendarOperationSettled(accepted, it)
            }
            .forEach {
                problems += problem(
                    if (it.state == DavDeviceOperationState.DISPATCHING) {
                        "unknown_outcome"
                    } else {
                        "operation_pending"
                    },
                    op = it.id
                )
            }
        // Each gate returns before the next runs, so a blocked plan lists only the problems of the
        // first failing stage.
        if (problems.isNotEmpty()) {
            return@withContext blocked(
                id,
                generation,
                accepted,
                requested,
                problems
            )
        }
        // Only PUSH_UPSERT operations are checked for a missing native echo. Each one found
        // reports native_confirmation_pending with its operation id.
        accepted.operations
            .filter {
                it.kind == DavDeviceOperationKind.PUSH_UPSERT &&
                    davCalendarPushNeedsEcho(accepted, it)
            }
            .forEach {
                problems +=
                    problem(
                        "native_confirmation_pending",
                        op = it.id
                    )
            }
        if (problems.isNotEmpty()) {
            return@withContext blocked(
                id,
                generation,
                accepted,
                requested,
                problems
            )
        }
        // Creates that still await a claim also report native_confirmation_pending, keyed by
        // operation id.
        davCalendarCreatesAwaitingClaim(accepted).forEach {
            problems += problem("native_confirmation_pending", op = it.id)
        }
        if (problems.isNotEmpty()) {
            return@withContext blocked(
                id,
                generation,
                accepted,
                requested,
                problems
            )
        }
        // If the native container is not ready, or its provider differs from the one stored on the
        // binding, the plan is blocked with container_changed.
        val owner = containers.inspect(accepted)
        if (!owner.ready || owner.provider != accepted.provider) {
            problems +=
                problem(
                    "container_changed"
                )
            return@withContext blocked(
                id,
                generation,
                accepted,
                requested,
                problems
            )
        }
        // The identity is read for this binding id and generation through the injected principal
        // reader. Its mailbox addresses are used later in the participant comparison.
        val identity =
            source.identity(
                id,
                generation,
                principalReader
            )
        // The identity must permit the requested direction, otherwise the plan is blocked with a
        // "rights" problem.
        if (!identity.permits(requested)) {
            problems += problem("rights")
            return@withContext blocked(
                id,
                generation,
                accepted,
                requested,
                problems
            )
        }
        // The revisions of the remote and native snapshots taken here go into the plan. The native
        // revision is compared again after revalidation.
        val remote =
            source.inventory(
                id,
                generation
            )
        val inventory =
            contents.inventory(
                accepted
            )
        davCalendarConfiguredSetup(
            accepted,
            inventory.calendar
        )

        // Remote resources are keyed by the same member identity that is built for local hrefs, so
        // matching uses that identity and not the raw href text. If two remote resources share an
        // identity, associateBy keeps the last one.
        val remoteByBase = remote.resources.associateBy {
            davDeviceCalendarMemberIdentity(
                accepted.source.collectionId,
                it.href
            )
        }
        // One resource href can carry several mappings. All of them are compared together in the
        // remote check below.
        val localHrefs =
            accepted.mappings
                .groupBy { it.resourceId }
        val localBases =
            localHrefs.keys.mapTo(mutableSetOf()) {
                davDeviceCalendarMemberIdentity(
                    accepted.source.collectionId,
                    it
                )
            }
        val principal = identity.principal
        val decisionAccount =
            selectedAccountKey.ifEmpty {
                calendarConnectionSource(accepted).accountKey
            }
        // The kernel lists remote hrefs and native event ids that are kept on purpose without a
        // mapping. They are left out of the remote_added and native_unmapped checks further down.
        val kernel =
            davCalendarUnmappedRetained(
                accepted,
                inventory,
                remote,
                principal,
                originals,
                decisionAccount
            )
        // Every check in this loop adds problems and continues. The loop stops early only for kept
        // resources.
        localHrefs.forEach { (href, mappings) ->
            val metadata =
                davCalendarConfirmedSource(
                    accepted,
                    href
                )
            // Participant addresses are compared as lowercase sets using Locale.ROOT, so values
            // that differ only in letter case or order still match. Missing metadata yields null,
            // which never equals a set, so it reports principal_changed.
            if (metadata?.participantAddresses?.map {
                    it.lowercase(
                        java.util.Locale.ROOT
                    )
                }?.toSet() !=
                identity.mailboxAddresses
                    .map {
                        it.lowercase(
                            java.util.Locale.ROOT
                        )
                    }
                    .toSet()
            ) {
                problems +=
                    problem(
                        "principal_changed",
                        resource =
                            href
                    )
            }
            // singleOrNull returns null when two keeps share the href. Such a resource is then
            // reviewed as an ordinary mapped resource.
            val keep =
                accepted.calendarKeeps.singleOrNull { it.snapshot.resourceId == href }
            // Kept resources are checked against their kept snapshot instead of the mapping baseline.
            if (keep != null) {
                val current =
                    remoteByBase[
                        davDeviceCalendarMemberIdentity(
                            accepted.source.collectionId,
                            href
                        )
                    ]
                // Keeps with presence metadata are settled only through the presence review. That
                // review reports local and remote changes separately, and the later remote lookup
                // is skipped for them.
                if (keep.snapshot.hasPresenceMetadata) {
                    val settled =
                        reviewDavCalendarKeptPresence(
                            accepted,
                            keep,
                            inventory,
                            remote,
                            originals
                        )
                    if (!settled.localUnchanged) {
                        problems +=
                            problem(
                                "local_changes",
                                resource =
                                    href
                            )
                    }
                    if (!settled.remoteUnchanged) {
                        problems +=
                            problem(
                                "remote_changed",
                                resource =
                                    href
                            )
                    }
                    return@forEach
                }
                // A kept resource whose member is gone from the remote inventory reports only
                // remote_removed.
                if (current == null) {
                    problems +=
                        problem(
                            "remote_removed",
                            resource =
                                href
                        )
                } else if (detachedReview) {
                    // A detached review checks only that the kept native side is settled, plus the
                    // remote check. It does not rebuild the kept checkpoint.
                    if (!davCalendarKeptResourceSettled(accepted, keep, inventory)) {
                        problems += problem("local_changes", resource = href)
                    }
                    val acceptedRemote = originals.load(keep.snapshot.remoteOriginal)
                    // The remote side is unchanged only if the stored original text equals the
                    // current body and the ETag identities match. Either difference alone reports
                    // remote_changed.
                    if (acceptedRemote.text != current.icalendar ||
                        calendarMailEtagIdentity(current.etag) !=
                        calendarMailEtagIdentity(
                            keep.snapshot.remoteVersion
                        )
                    ) {
                        problems += problem("remote_changed", resource = href)
                    }
                } else {
                    try {
                        // The checkpoint is restored from the kept snapshot and planned as a BOTH
                        // sync against the accepted remote text. Any non-empty native field set in
                        // that plan means the device was edited.
                        val checkpoint =
                            DavDeviceCalendarKeptCheckpoint.restore(
                                keep.snapshot, accepted, inventory, originals
                            )
                        val acceptedRemote = originals.load(keep.snapshot.remoteOriginal)
                        val mail =
                            CalDavResource(
                                href, keep.snapshot.remoteVersion, acceptedRemote.text
                            )
                        val planned = checkpoint.plan(
                            accepted,
                            inventory,
                            mail,
                            keep.snapshot.remoteOriginal,
                            originals,
                            DavDeviceDirection.BOTH
                        )
                        if (planned.nativeFields.values.any { it.isNotEmpty() }) {
                            problems += problem("local_changes", resource = href)
                        }
                        if (!davCalendarKeptResourceSettled(accepted, keep, inventory)) {
                            problems += problem("native_tracking", resource = href)
                        }
                        if (acceptedRemote.text != current.icalendar ||
                            calendarMailEtagIdentity(current.etag) !=
                            calendarMailEtagIdentity(
                                keep.snapshot.remoteVersion
                            )
                        ) {
                            problems += problem("remote_changed", resource = href)
                        }
                    } catch (unavailable: DavDeviceCalendarKeptChangesUnavailable) {
                        problems +=
                            problem(
                                "baseline.${unavailable.code}",
                                resource = href
                            )
                    }
                }
                return@forEach
            }
            // If the baseline for a non-kept resource is unavailable, the problem is recorded and
            // local becomes null. That skips the local checks, but the remote comparison below
            // still runs.
            val local =
                try {
                    reviewDavDeviceCalendarLocalResource(
                        accepted,
                        href,
                        inventory,
                        originals,
                        detachedReview = detachedReview
                    )
                } catch (unavailable: DavDeviceCalendarBaselineUnavailable) {
                    problems += problem("baseline.${unavailable.code}", resource = href)
                    null
                }
            if (local != null) {
                if (local.hasChanges) {
                    problems += problem("local_changes", resource = href)
                }
                // Events that are still tracked only on the native side report native_tracking,
                // even when the resource has no local changes.
                if (local.events.any { it.trackingOnly }) {
                    problems += problem("native_tracking", resource = href)
                }
            }
            val current =
                remoteByBase[
                    davDeviceCalendarMemberIdentity(
                        accepted.source.collectionId,
                        href
                    )
                ]
            when {
                current == null ->
                    problems +=
                        problem(
                            "remote_removed",
                            resource =
                                href
                        )
                // All mappings must share the first mapping's original and carry the current ETag
                // identity. For example, two mappings with versions "1" and "2" against a current
                // ETag of "2" fail this test and fall to remote_changed.
                mappings.all {
                    it.original == mappings.first().original &&
                        calendarMailEtagIdentity(
                            it.remoteVersion
                        ) ==
                        calendarMailEtagIdentity(
                            current.etag
                        )
                } -> {
                    val remoteOriginal = mappings.first().original
                    // Without a stored original the remote text cannot be confirmed unchanged.
                    if (remoteOriginal == null ||
                        originals.load(remoteOriginal).text !=
                        current.icalendar
                    ) {
                        problems +=
                            problem(
                                "remote_changed",
                                resource =
                                    href
                            )
                    }
                }
                else ->
                    problems +=
                        problem(
                            "remote_changed",
                            resource =
                                href
                        )
            }
        }
        // A remote member is reported as added only if it is neither mapped locally nor retained
        // by the kernel.
        remote.resources
            .filter {
                davDeviceCalendarMemberIdentity(
                    accepted.source.collectionId,
                    it.href
                ) !in localBases &&
                    it.href !in kernel.remote
            }
            .forEach {
                problems +=
                    problem(
                        "remote_added",
                        resource =
                            it.href
                    )
            }
        // A native event is reported as unmapped only if its id is neither managed by the binding
        // nor retained by the kernel.
        val managedNative =
            davCalendarManagedNativeIds(
                accepted
            )
        inventory.events
            .filter {
                it.id.toString() !in managedNative &&
                    it.id.toString() !in kernel.native
            }
            .forEach {
                problems +=
                    problem(
                        "native_unmapped",
                        nativeId =
                            it.id.toString()
                    )
            }

        // These checks run after the sweep, so a change in identity, remote state or binding
        // during the review throws rather than returning a plan built from stale data.
        identity.revalidate()
        remote.revalidate()
        current(accepted)
        val afterRevalidation =
            contents.inventory(
                accepted
            )
        // The native inventory is read a second time. A different revision means the device
        // calendar moved during the review, and the review throws.
        if (afterRevalidation.revision != inventory.revision) throw DavDeviceCalendarDirectionReviewChanged()
        // The lambda only captures the reviewed snapshots and the requested direction, and nothing
        // runs until the caller invokes the plan's checkpoint.
        val confirmation =
            suspend {
                DavDeviceCalendarDirectionReviewWork(
                    this@DavDeviceCalendarDirectionReview,
                    accepted,
                    identity,
                    remote,
                    inventory,
                    id,
                    generation,
                    requested
                )()
            }
        // A plan that gets this far can still carry problems, because the per-resource checks
        // never return early.
        DavDeviceCalendarDirectionPlan(
            bindingId = id,
            generation = generation,
            revision = accepted.revision,
            previous = accepted.direction,
            requested = requested,
            nativeRevision = inventory.revision,
            remoteRevision = remote.revision,
            problems = problems.toList(),
            checkpoint = confirmation
        )
    }

    // A blocked plan carries no revisions and refuses any confirmation.
    private fun blocked(
        id: String,
        generation: Long,
        accepted: DavDeviceBinding,
        requestedDirection: DavDeviceDirection,
        problems: List<DavDeviceCalendarSyncProblem>
    ): DavDeviceCalendarDirectionPlan =
        DavDeviceCalendarDirectionPlan(
            id,
            generation,
            accepted.revision,
            accepted.direction,
            requestedDirection,
            null,
            null,
            problems,
            {
                // A blocked plan's checkpoint throws the same exception that a mid-review change
                // produces.
                throw DavDeviceCalendarDirectionReviewChanged()
            }
        )

    /**
     * Every code gets the prefix "device.calendar.direction.", so "rights" becomes
     * "device.calendar.direction.rights". Baseline codes gain a further "baseline." segment.
     */
    private fun problem(
        code: String,
        resource: String? = null,
        op: String? = null,
        nativeId: String? = null
    ) = DavDeviceCalendarSyncProblem(
        "device.calendar.direction.$code",
        resource,
        op,
        nativeId
    )

    /**
     * Re-reads the binding by id and compares it with != against the instance taken at the start.
     * A removed or differing binding throws DavDeviceCalendarDirectionReviewChanged.
     */
    internal suspend fun current(accepted: DavDeviceBinding) {
        val current =
            bindings.get(
                accepted.id
            ) ?: throw DavDeviceCalendarDirectionReviewChanged()
        if (current != accepted) throw DavDeviceCalendarDirectionReviewChanged()
    }
}
