/*
 * Turns a following payload into a nine-field versioned string and back, enforcing phase-dependent
 * invariants. encode checks that each result appears together with its version, that the phase
 * decides which of newResult, oldResult, nativeStep and reason are set, and that results match the
 * intent's proposals; it then joins the fields through CollectionFields. decode splits the string,
 * rebuilds the payload and requires that re-encoding gives back the exact input. So any payload
 * that decode returns has also passed encode's checks.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarFollowingPayload(
    val intent: DavCalendarFollowingIntent,
    val phase: DavCalendarFollowingPhase = DavCalendarFollowingPhase.READY,
    val newResult: CalendarOriginalReference? = null,
    val newVersion: String = "",
    val oldResult: CalendarOriginalReference? = null,
    val oldVersion: String = "",
    val reason: String = "",
    val nativeStep: DavCalendarFollowingNativeStep? = null
) {
    /**
     * Returns only the class name, so string conversion shows none of the intent, texts or reason.
     */
    override fun toString(): String = "DavCalendarFollowingPayload"
    fun encode(): String {
        // Equality is left-associative, so this reads (result == null) == version.isEmpty(): a
        // result needs a non-empty version, and a missing result needs an empty one.
        require(newResult == null == newVersion.isEmpty() && oldResult == null == oldVersion.isEmpty())
        // READY, CREATING and REJECTED must have no newResult; every other phase must have one.
        require(newResult != null == (phase in setOf(
            DavCalendarFollowingPhase.CREATED,
            DavCalendarFollowingPhase.UPDATING,
            DavCalendarFollowingPhase.UPDATED,
            DavCalendarFollowingPhase.UPDATE_REJECTED,
            DavCalendarFollowingPhase.COMPENSATING,
            DavCalendarFollowingPhase.COMPENSATED,
            DavCalendarFollowingPhase.CLAIMING,
            DavCalendarFollowingPhase.CLAIM_REJECTED,
            DavCalendarFollowingPhase.CLAIMED
        )))
        // An old result exists only once the update has succeeded, that is in UPDATED and the
        // three claim phases.
        require(oldResult != null == (phase in setOf(
            DavCalendarFollowingPhase.UPDATED,
            DavCalendarFollowingPhase.CLAIMING,
            DavCalendarFollowingPhase.CLAIM_REJECTED,
            DavCalendarFollowingPhase.CLAIMED
        )))
        // CLAIMING therefore carries a step whose confirmedVersion and rejectionKey are both
        // empty.
        require(nativeStep != null == (phase in setOf(
            DavCalendarFollowingPhase.CLAIMING,
            DavCalendarFollowingPhase.CLAIM_REJECTED,
            DavCalendarFollowingPhase.CLAIMED
        )))
        nativeStep?.let {
            // The native step must agree with this payload and with the claim outcome of the phase.
            it.validateParents(this)
            require(it.confirmedVersion.isNotEmpty() == (phase == DavCalendarFollowingPhase.CLAIMED))
            require(it.rejectionKey.isNotEmpty() == (phase == DavCalendarFollowingPhase.CLAIM_REJECTED))
        }
        // CLAIM_REJECTED keeps its cause in the native step's rejectionKey, not here.
        require(reason.isNotEmpty() == (phase in setOf(
            DavCalendarFollowingPhase.REJECTED,
            DavCalendarFollowingPhase.UPDATE_REJECTED,
            DavCalendarFollowingPhase.COMPENSATING,
            DavCalendarFollowingPhase.COMPENSATED
        )))
        // A result must name the same id and interpretation time zone that the intent proposed,
        // and its version must parse as an etag identity.
        validateResult(newResult, newVersion, intent.newProposed)
        validateResult(oldResult, oldVersion, intent.oldProposed)
        return CollectionFields.encode(
            "dav-calendar-following-v1", intent.encode(), phase.name,
            newResult?.encode().orEmpty(), newVersion, oldResult?.encode().orEmpty(),
            oldVersion, reason, nativeStep?.encode().orEmpty()
        ).also {
            // The encoded form must stay within the size that decode accepts.
            require(it.length <= 32_000_000)
        }
    }

    private fun validateResult(
        result: CalendarOriginalReference?,
        version: String,
        proposal: CalendarOriginalReference
    ) {
        // A null result skips these checks; its version was already required to be empty.
        result?.let {
            it.validate()
            require(
                it.id == proposal.id &&
                    it.interpretationTimeZone == proposal.interpretationTimeZone &&
                    calendarMailEtagIdentity(version) != null
            )
        }
    }

    companion object {
        fun decode(raw: String): DavCalendarFollowingPayload {
            // Capped before splitting, with the same bound that encode enforces.
            require(raw.length <= 32_000_000)
            val f = CollectionFields.decode(raw)
            // Exactly nine fields are needed, and the first is the format tag.
            require(f.size == 9 && f[0] == "dav-calendar-following-v1")
            // Empty fields become null for the optional references and step. The final comparison
            // rejects any input that is not the canonical encoding and runs every encode check.
            return DavCalendarFollowingPayload(
                DavCalendarFollowingIntent.decode(f[1]),
                DavCalendarFollowingPhase.valueOf(f[2]),
                f[3].takeIf { it.isNotEmpty() }?.let(CalendarOriginalReference::decode),
                f[4],
                f[5].takeIf { it.isNotEmpty() }?.let(CalendarOriginalReference::decode),
                f[6],
                f[7],
                f[8].takeIf { it.isNotEmpty() }?.let(DavCalendarFollowingNativeStep::decode)
            ).also { require(it.encode() == raw) }
        }
    }
}
