/*
 * Encodes and decodes a recreation intent as seven tagged fields, checking the ids, a 64-character
 * lowercase hex requestVersion, a non-negative revision time, the native targets and the
 * historical reference first.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarRecreationIntent(
        val parentId: String,
        val requestId: String,
        val requestVersion: String,
        val revisionEpochMillis: Long,
        val nativeTargets: Map<String, String>,
        val historical: CalendarOriginalReference,
) {
    override fun toString(): String = "DavCalendarRecreationIntent"

    fun encode(): String {
        require(
                recreationUuid.matches(parentId) &&
                        recreationUuid.matches(requestId) &&
                        Regex("[a-f0-9]{64}").matches(requestVersion))
        require(
                revisionEpochMillis >= 0 &&
                        nativeTargets.isNotEmpty()
        )
        historical.validate()
        // Each target value is decoded only to fail early on a malformed frame, and the results
        // are discarded.
        nativeTargets.values.forEach(::decodeDavCalendarKeptFrame)
        return CollectionFields.encode(
                "dav-calendar-recreation-v2",
                parentId,
                requestId,
                requestVersion,
                revisionEpochMillis.toString(),
                encodeDavCalendarKeptFrames(nativeTargets),
                historical.encode(),
        ).also { require(it.length <= 32_000_000) }
    }

    companion object {
        fun decode(raw: String): DavCalendarRecreationIntent {
            val f = CollectionFields.decode(raw)
            // A revision written as 007 parses to 7 and re-encodes as 7, so the round-trip check
            // below rejects it, and non-numeric text fails in toLong.
            require(f.size == 7 && f[0] == "dav-calendar-recreation-v2")
            // Only the canonical encoding is accepted.
            return DavCalendarRecreationIntent(
                            f[1],
                            f[2],
                            f[3],
                            f[4].toLong(),
                            decodeDavCalendarKeptFrames(f[5]),
                            CalendarOriginalReference.decode(f[6]),
                    )
                    .also { require(it.encode() == raw) }
        }
    }
}
