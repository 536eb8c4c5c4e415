/*
 * Models a receipt for a team write: validate checks it against the pending operation that
 * produced it, encode flattens it into nested CollectionFields strings, and decode rebuilds it.
 * Decode accepts six or seven fields, and encode leaves out a zero metadata revision, so a round
 * trip keeps that value.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamReceipt(
    val davRevision: Long,
    val teamId: String,
    val revision: Long,
    val keyEpoch: Long,
    val applied: List<MorgaDavTeamApplied>,
    val replayed: Boolean,
    val metadataRevision: Long = 0L,
) {
    /**
     * Throws IllegalArgumentException at the first rule that fails; the pending operation must
     * carry a team.
     */
    fun validate(pending: MorgaDavPendingOperation) {
        val team = requireNotNull(pending.team)
        require(teamId == team.id && keyEpoch == team.keyEpoch && revision >= team.revision)
        require(team.metadataRevision <= metadataRevision && metadataRevision <= revision)
        // A metadata change must move the metadata revision forward; otherwise it must stay equal,
        // so a stored 4 must come back as 4.
        require(if (team.metadataChanged) metadataRevision > team.metadataRevision else metadataRevision == team.metadataRevision)
        // team_source carries no DAV revision, so both values must be zero; other actions need a
        // positive revision not behind the expected one, and team_receive needs an exact match.
        if (pending.action == "team_source") {
            require(pending.expectedDavRevision == 0L && davRevision == 0L)
        } else {
            require(
                davRevision > 0 &&
                    davRevision >= pending.expectedDavRevision &&
                    (pending.action != "team_receive" || davRevision == pending.expectedDavRevision),
            )
        }
        // Applied ids must be unique and cover exactly the ids of the team's records.
        require(applied.map { it.id }.distinct().size == applied.size)
        require(applied.map { it.id }.toSet() == team.records.map { it.id }.toSet())
        val current = team.records.associateBy { it.id }
        applied.forEach {
            val baseline = requireNotNull(current[it.id])
            // Each applied revision must be above its record's stored revision and no higher than
            // the receipt revision.
            require(it.revision > baseline.revision && it.revision <= revision)
        }
        if (applied.isEmpty()) require(revision == team.revision)
        else {
            // The receipt revision must equal the newest applied revision: with team revision 5
            // and applied revisions 7 and 9, it must be 9.
            require(applied.maxOf { it.revision } == revision)
            require(applied.all { it.revision > team.revision } && applied.map { it.revision }.distinct().size == applied.size)
        }
    }

    // The metadata revision is appended as a seventh field only when it is set.
    fun encode(): String = CollectionFields.encode(
        *(
            listOf(
                davRevision.toString(),
                teamId,
                revision.toString(),
                keyEpoch.toString(),
                replayed.toString(),
                CollectionFields.encode(*applied.map { CollectionFields.encode(it.id, it.revision.toString()) }.toTypedArray()),
            ) + (if (metadataRevision == 0L) emptyList() else listOf(metadataRevision.toString()))
        ).toTypedArray(),
    )

    companion object {
        fun decode(raw: String): MorgaDavTeamReceipt {
            val f = CollectionFields.decode(raw)
            require(f.size == 6 || f.size == 7)
            // Each applied entry is a nested pair of id and revision.
            val applied = CollectionFields.decode(f[5]).map { CollectionFields.decode(it).also { p -> require(p.size == 2) }.let { p -> MorgaDavTeamApplied(p[0], p[1].toLong()) } }
            return MorgaDavTeamReceipt(f[0].toLong(), f[1], f[2].toLong(), f[3].toLong(), applied, f[4].toBooleanStrict(), f.getOrNull(6)?.toLong() ?: 0L)
        }
    }
}
