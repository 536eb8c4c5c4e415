/*
 * Describes a team and its sent records, checks them against per-action rules, and turns them to
 * and from CollectionFields strings. encode writes five fields and adds metadataRevision and
 * metadataChanged only when either differs from its default (0 and false). decode accepts five or
 * seven fields and fills in those defaults when the pair is missing.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavPendingTeam(
    val id: String,
    val revision: Long,
    val keyEpoch: Long,
    val bufferRevision: Long,
    val records: List<MorgaDavTeamSentRecord>,
    val metadataRevision: Long = 0L,
    val metadataChanged: Boolean = false
) {
    /**
     * Each require throws IllegalArgumentException, so validation stops at the first rule that
     * fails.
     */
    fun validate(action: String) {
        require(hostedTeamId.matches(id) &&
            revision > 0L && keyEpoch > 0L && bufferRevision >= 0L)
        // A metadata change needs the team's own record at formatVersion 3 or above.
        require(metadataRevision in 0..revision && (!metadataChanged ||
            records.any { it.id == id && it.formatVersion >= 3 }))
        // Record ids must be unique, and there may be at most 10,000 records.
        require(action in setOf("team_source", "team_publish", "team_receive") &&
            records.size <= 10_000 && records.map { it.id }.distinct().size == records.size)
        require(records.all {
            hostedTeamId.matches(it.id) &&
                it.revision in 0..revision && it.formatVersion in 1..65_535
        })
        // The team's own record may not be deleted or have a formatVersion below 2.
        require(records.none { it.id == id && (it.deleted || it.formatVersion < 2) })
        // team_source needs the team's own record, while team_receive needs at least one record.
        if (action == "team_source") require(records.any { it.id == id })
        require(action != "team_receive" || records.isNotEmpty())
    }

    /**
     * Each record is encoded as four fields, and the whole list is then nested as the fifth field.
     */
    fun encode(): String = CollectionFields.encode(
        id,
        revision.toString(),
        keyEpoch.toString(),
        bufferRevision.toString(),
        CollectionFields.encode(*records.map {
            CollectionFields.encode(it.id, it.revision.toString(), it.formatVersion.toString(),
                it.deleted.toString())
        }.toTypedArray()),
        *if (metadataRevision == 0L && !metadataChanged) emptyArray<String>()
        else arrayOf(metadataRevision.toString(), metadataChanged.toString())
    )

    companion object {
        fun decode(raw: String): MorgaDavPendingTeam {
            val f = CollectionFields.decode(raw)
            // toLong on non-numeric text throws NumberFormatException, and toBooleanStrict accepts
            // only exactly "true" or "false".
            require(f.size == 5 || f.size == 7)
            return MorgaDavPendingTeam(f[0], f[1].toLong(), f[2].toLong(), f[3].toLong(),
                CollectionFields.decode(f[4]).map {
                    val r = CollectionFields.decode(it)
                    require(r.size == 4)
                    MorgaDavTeamSentRecord(r[0], r[1].toLong(), r[2].toInt(), r[3].toBooleanStrict())
                }, f.getOrNull(5)?.toLong() ?: 0L, f.getOrNull(6)?.toBooleanStrict() ?: false)
        }
    }
}
