package de.teltedex.caldavmail.domain

internal class MorgaHostedDavTeamCalendars(
    private val collection: MorgaOwnedCollection,
    private val teamId: String,
    private val resources: MorgaHostedDavTeamResources,
    private val documents: CalendarOriginalDocuments,
) {
    private val sourceId = collection.id.validRemoteId()

    // Works out the uid, the bound records and the conflict reason for one team resource of a cohort.
    private suspend fun candidate(
        cohort: TeamCalendarOriginalCohort,
        state: MorgaDavTeamResource,
        currentStates: List<MorgaDavTeamResource>,
    ): Candidate {
        val view = view(cohort)
        val families = calDavFamilies(view, sourceId)
        val previousIds = state.records.map(MorgaDavTeamBinding::id).toSet()
        val ownPrevious = families.filter { it.recordIds.any { id -> id in previousIds } }
        // A resource's previous records may belong to at most one family; otherwise this throws
        // IllegalArgumentException.
        require(ownPrevious.size <= 1)
        val currentContext = candidateContextFor(cohort, previousIds)
        val raw = resources.resource(state)
        // Strict decoding throws CharacterCodingException on malformed UTF-8 instead of
        // substituting characters.
        val remote = raw.resourceBase64
            ?.let { calendarOriginalBytes(it).decodeToString(throwOnInvalidSequence = true) }
        val candidate = candidateUid(remote, currentContext)
        val current = families.singleOrNull { it.uid == candidate }
        // Only a deleted resource, or an unbound one whose candidate uid already owns records,
        // checks other resources for uid collisions.
        val missingUid = when {
            state.deleted -> ownPrevious.singleOrNull()?.uid
            state.records.isEmpty() && current?.recordIds?.isNotEmpty() == true -> candidate
            else -> null
        }
        val collisions = mutableSetOf<String>()
        missingUid?.let { uid ->
            currentStates.filter { it.pending && !it.deleted }.forEach { other ->
                val candidateRaw = if (other.uri == state.uri) {
                    remote
                } else {
                    resources.resource(other).resourceBase64
                        ?.let { calendarOriginalBytes(it).decodeToString(throwOnInvalidSequence = true) }
                }
                if (candidateUid(candidateRaw, currentContext) == uid) {
                    collisions.add(other.uri)
                }
            }
        }
        val rebind = teamRebindSource(state, currentStates, current?.recordIds.orEmpty(), collisions)
        val boundRecords = rebind?.records ?: state.records
        val previous = families.filter { database ->
            boundRecords.any { it.id in database.recordIds }
        }
        // The same at-most-one-family rule applies after a rebind swaps in another resource's
        // records.
        require(previous.size <= 1)
        val previousUid = previous.singleOrNull()?.uid
        val boundIds = boundRecords.map(MorgaDavTeamBinding::id).toSet()
        val context = candidateContextFor(
            cohort,
            boundIds.ifEmpty { current?.recordIds.orEmpty() },
        )
        // True only when the single colliding resource would rebind from this deleted resource, so
        // its records are taken over rather than reported.
        val deferred = state.deleted && ownPrevious.singleOrNull()?.let { family ->
            val late = currentStates.singleOrNull { it.uri in collisions }
            late != null && teamRebindSource(
                late, currentStates, family.recordIds, collisions,
            )?.uri == state.uri
        } == true
        // The previously bound uid takes precedence over the candidate when choosing which family
        // to export.
        val exported = families.singleOrNull { it.uid == (previousUid ?: candidate) }
            ?.let { exportCalDavFamily(documents, view, sourceId, it).icalendar }
        // Order matters: deferral suppresses every reason, and collisions win over private changes
        // and uid changes.
        val reason = when {
            deferred -> null
            state.deleted && collisions.isNotEmpty() -> "uid_collision"
            rebind == null && currentStates.any { other ->
                other.uri != state.uri && other.records.any { it.id in current?.recordIds.orEmpty() }
            } -> "uid_collision"
            !((rebind != null || state.records.isNotEmpty() || current?.recordIds.isNullOrEmpty()) &&
                (rebind == null || rebind.pending) &&
                !hasUnpublishedPrivateWork(rebind ?: state)) ||
                (rebind != null && rebind.records.filterNot(MorgaDavTeamBinding::deleted)
                    .map(MorgaDavTeamBinding::id).toSet() != current?.recordIds.orEmpty()) ->
                "private_changed"
            previousUid != null && candidate != null && previousUid != candidate -> "uid_changed"
            else -> null
        }
        val conflict = reason?.let {
            MorgaDavTeamConflict(
                collectionId = collection.id,
                collectionKeyEpoch = collection.keyEpoch,
                teamId = teamId,
                baseRevision = cohort.snapshot.revision,
                baseKeyEpoch = cohort.snapshot.keyEpoch,
                baseBufferRevision = cohort.snapshot.bufferRevision,
                resourceUri = state.uri,
                resourceRevision = state.revision,
                localIcalendar = exported,
                remoteIcalendar = remote,
                reason = it,
                uidContext = context,
                rebind = rebind?.let { stored -> MorgaDavTeamRebind(stored.uri, stored.revision) },
            )
        }
        return Candidate(
            cohort,
            state,
            previousUid,
            candidate,
            exported,
            remote,
            context,
            rebind,
            deferred,
            conflict,
        )
    }

}
