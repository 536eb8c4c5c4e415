/*
 * Serializes a pending-import restore record made of a previous id, a calendar signature and kept
 * frames keyed by id, and checks it in both directions so that decode accepts only what encode
 * would produce.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarPendingImportRestore(
        val previousId: String,
        val calendarSignature: String,
        val before: Map<String, String>,
) {
    /**
     * toString leaves out the fields, so logs show only the class name.
     */
    override fun toString(): String = "DavCalendarPendingImportRestore"

    fun encode(): String {
        // previousId must be lowercase hex in 8-4-4-4-12 groups, so an uppercase id fails.
        require(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}").matches(previousId))
        val calendar = decodeDavCalendarValues(calendarSignature).let(DavDeviceCalendarRow.Companion::of)
        require(before.size <= 100_000)
        before.forEach { (id, raw) ->
            val frame =
                    decodeDavCalendarKeptFrame(raw).values
                            .let(DavDeviceCalendarRow.Companion::of)
            // Each entry must be keyed by its own frame id, belong to the signature's calendar and
            // carry lastSynced 0.
            require(
                    id == frame.id.toString() &&
                            frame["calendar_id"] == calendar.id.toString() &&
                            frame["lastSynced"] == "0"
            )
        }
        val encoded =
                CollectionFields.encode(
                        "dav-calendar-pending-import-restore-v1",
                        previousId,
                        calendarSignature,
                        encodeDavCalendarKeptFrames(before),
                )
        require(encoded.length <= 32_000_000)
        return encoded
    }

    companion object {
        fun decode(raw: String): DavCalendarPendingImportRestore {
            // Over-long input is rejected before any parsing work is done.
            require(raw.length <= 32_000_000)
            val f = CollectionFields.decode(raw)
            require(f.size == 4 && f[0] == "dav-calendar-pending-import-restore-v1")
            // Only the canonical encoding is accepted.
            return DavCalendarPendingImportRestore(f[1], f[2], decodeDavCalendarKeptFrames(f[3]))
                    .also { require(it.encode() == raw) }
        }
    }
}
