package de.teltedex.caldavmail.domain

class TeamCalendarOriginals(
    private val teamId: String,
    private val guard: suspend () -> Unit,
) {
    suspend fun readSource(
        details: String,
        protectedMetadata: String?,
    ): TeamCalendarOriginalIndex {
        guard()
        val fields = CollectionFields.decode(details)
        // v1 carries the source metadata inline; v2 passes it in separately.
        val legacy = fields.size == 6 && fields[0] == "team-calendar-original-source-v1"
        val protected = fields.size == 5 && fields[0] == "team-calendar-original-source-v2"
        require(protected || legacy)
        require(fields[1] == teamId)
        // Field layout is tag, team, optional inline metadata, then remote, key and size, so v1
        // shifts the last three by one.
        val offset = if (legacy) 3 else 2
        val metadata = if (
            legacy
        ) {
            fields[2]
        } else {
            requireNotNull(
                protectedMetadata,
            )
        }
        checkTeamOriginalKey(fields[offset + 1])
        val size = fields[offset + 2].toInt()
        require(size in 1..1000000)
        // A 10-byte index expects (10 + 2) / 3 * 4 = 16 characters.
        val envelope =
            blobs(
                fields[offset + 1],
            ).fetch(
                fields[offset],
                "team-calendar-original-index-v1",
                // Base64 length of the index payload.
                (size + 2) / 3 * 4,
            )
        val bytes =
            calendarOriginalBytes(
                envelope,
            )
        require(bytes.size == size)
        // Malformed UTF-8 throws instead of being replaced.
        val raw = bytes.decodeToString(throwOnInvalidSequence = true)
        val groups =
            decodeIndex(
                raw,
            )
        // The guard runs again after the suspending fetch, so a guard failure at this point
        // discards the result.
        guard()
        return TeamCalendarOriginalIndex(
            sourceMetadata = metadata,
            sourceDetailsJson =
                CollectionFields.encode(
                    fields[offset],
                    fields[offset + 1],
                    fields[offset + 2],
                ),
            indexJson = raw,
            groups = groups,
        )
    }

    suspend fun downloadDocument(reference: TeamCalendarOriginalReference): CalendarOriginalDocument {
        guard()
        require(
            reference.teamId == teamId,
        )
        val downloaded =
            documents(
                reference.key,
            ).download(
                reference.remote,
            )
        guard()
        return downloaded
    }

    /**
     * A snapshot of another type throws ClassCastException.
     */
    suspend fun hydrate(snapshot: MorgaDavTeamSnapshot): TeamCalendarOriginalCohort = readOriginals(snapshot as TeamCalendarOriginalSnapshot).let { state ->
        TeamCalendarOriginalCohort(
            snapshot = snapshot,
            sourceMetadata = state.sourceMetadata,
            indexReference = state.indexReference,
            index = state.index,
            groups = state.groups,
            records = state.records,
        )
    }
}
