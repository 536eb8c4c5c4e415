/*
 * Converts a team id, key and remote reference to a tagged four-field string and back. Decode
 * rebuilds the object and then runs encode on it, so one set of checks guards both reading and
 * writing.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarOriginalReference(
    val teamId: String,
    val key: String,
    val remote: CalendarOriginalRemoteReference,
) {
    /**
     * Throws before producing any output if the team id fails the pattern, the key check fails or
     * the remote reference does not validate.
     */
    fun encode(): String {
        require(teamOriginalId.matches(teamId))
        checkTeamOriginalKey(key)
        remote.validate()
        return CollectionFields.encode(
            "team-calendar-original-ref-v1",
            teamId,
            key,
            remote.encode(),
        )
    }

    override fun toString(): String = "TeamCalendarOriginalReference([redacted])"

    companion object {
        fun decode(raw: String): TeamCalendarOriginalReference {
            // Rejects input over 1024 characters before any parsing.
            require(raw.length <= 1024)
            val fields = CollectionFields.decode(raw)
            // The version tag must be the first of exactly four fields.
            require(fields.size == 4 && fields[0] == "team-calendar-original-ref-v1")
            return TeamCalendarOriginalReference(
                teamId = fields[1],
                key = fields[2],
                remote = CalendarOriginalRemoteReference.decode(fields[3]),
            ).also(TeamCalendarOriginalReference::encode)
        }
    }
}
