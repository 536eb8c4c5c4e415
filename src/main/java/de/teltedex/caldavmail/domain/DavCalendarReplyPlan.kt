package de.teltedex.caldavmail.domain

/** One immutable, future-bounded DAV reply plan. */
data class DavCalendarReplyPlan(
    val edits: Map<String, DavCalendarParticipationEdit>,
    val agent: DavCalendarReplyAgent,
    val revisionEpochMillis: Long,
    val mailAccountKey: String = "",
    /**
     * Scheduled-POST completion marker. Only a client-scheduled plan may carry
     * it as true; [encode] rejects it for any other agent.
     */
    val handedOff: Boolean = false,
) {
    /** Original actor spelling captured once per logical RSVP. */
    val actor: String get() = edits.values.first().participant

    /**
     * The handoff obligation this plan carries: a client-scheduled reply stays
     * pending while no POST has completed. Server/non-scheduled plans never owe a handoff.
     */
    val handoffPending: Boolean get() = agent == DavCalendarReplyAgent.CLIENT && !handedOff

    override fun toString() = "DavCalendarReplyPlan"

    fun encode(): String {
        require(edits.isNotEmpty() && edits.size <= 100_000)
        // Whole seconds only: 1_500 is rejected, 2_000 passes.
        require(revisionEpochMillis >= 1_000L && revisionEpochMillis < 253_402_300_799_001L && revisionEpochMillis % 1_000L == 0L)
        // Client plans need an account key; other agents need it empty and never handed off.
        require(if (agent == DavCalendarReplyAgent.CLIENT) mailAccountKey.isNotBlank() else mailAccountKey.isEmpty() && !handedOff)
        require(mailAccountKey.length <= 8192 && mailAccountKey.none { it.code < 32 })
        // Key order makes the text deterministic, and decode's round-trip check depends on it.
        val entries = edits.entries.sortedBy { it.key }.map { (key, edit) ->
            require(key.isNotEmpty() && key.length <= 8192 && edit.attendeeId > 0L && edit.participant.equals(actor, ignoreCase = true))
            DavDeviceCalendarSetup(edit.participant).validate()
            // The stored native status must match the one derived from the answer.
            require(edit.nativeStatus == androidCalendarAttendeeStatus(edit.answer).toString())
            CollectionFields.encode(key, edit.participant, edit.answer.name, edit.attendeeId.toString(), edit.nativeStatus)
        }
        return CollectionFields.encode("dav-calendar-reply-v1", agent.name, revisionEpochMillis.toString(), mailAccountKey, if (handedOff) "1" else "0", CollectionFields.encode(*entries.toTypedArray()))
    }

    companion object {
        /**
         * [raw] is stored text: corrupt input fails closed, and the decoded plan
         * must re-encode to exactly [raw].
         */
        fun decode(raw: String): DavCalendarReplyPlan {
            require(raw.length <= 32_000_000)
            val header = CollectionFields.decode(raw)
            require(header.size == 6 && header[0] == "dav-calendar-reply-v1" && header[4] in setOf("0", "1"))
            val edits = CollectionFields.decode(header[5]).map { item ->
                val fields = CollectionFields.decode(item)
                require(fields.size == 5)
                fields[0] to DavCalendarParticipationEdit(
                    fields[1],
                    InvitationAnswer.valueOf(fields[2]),
                    fields[3].toLong(),
                    fields[4],
                )
            }
            // Duplicate keys are rejected here because toMap would silently keep the last one.
            require(edits.map { it.first }.toSet().size == edits.size)
            val plan = DavCalendarReplyPlan(edits.toMap(), DavCalendarReplyAgent.valueOf(header[1]), header[2].toLong(), header[3], header[4] == "1")
            // The round-trip rejects non-canonical text, such as unsorted entries or a revision
            // written "+2000".
            require(plan.encode() == raw)
            return plan
        }
    }
}
