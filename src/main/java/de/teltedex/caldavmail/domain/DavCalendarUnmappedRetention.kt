/*
 * Holds one calendar entry set aside during sync and converts it to and from a single versioned
 * string. The entry is either remote-backed, with a resource id, original reference and etag, or
 * native-only, with a master row and its exception rows. encode checks the fields with require and
 * throws on any violation before joining twelve fields. decode splits the string, rebuilds the
 * object and calls encode again, so a decoded value has passed the same checks.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarUnmappedRetention(
    val source: DavDeviceSource,
    val reviewParentId: String,
    val accountKey: String,
    val principalUrl: String,
    val participants: Set<String>,
    val calendarSignature: String,
    val resourceId: String = "",
    val original: CalendarOriginalReference? = null,
    val remoteVersion: String = "",
    val masterId: String = "",
    val nativeFrames: Map<String, String> = emptyMap(),
) {
    /**
     * Returns a fixed string, so string templates and logs show none of the field values.
     */
    override fun toString(): String = "DavCalendarUnmappedRetention"
    /**
     * Uses the resource key when resourceId is set, otherwise the master row id, for example
     * masterId "42" gives "native:42".
     */
    val entityKey: String get() = if (resourceId.isNotEmpty()) davCalendarResourceKey(resourceId) else "native:$masterId"
    fun encode(): String {
        source.validate(); require(source.kind == DavDeviceKind.CALENDAR)
        // Validating a copy with accountKey swapped in makes the account key meet the source's own
        // rules too.
        source.copy(accountKey = accountKey).validate()
        // Accepts only lowercase hex in 8-4-4-4-12 form, so an uppercase UUID is rejected.
        require(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
            .matches(reviewParentId))
        require(
            principalUrl.isNotBlank() && principalUrl.length <= 8192 &&
                principalUrl.none { it.code < 32 }
        )
        // Allows at most 256 participants, and each one must pass DavDeviceCalendarSetup
        // validation.
        require(participants.size <= 256)
        participants.forEach {
            DavDeviceCalendarSetup(it).validate()
        }
        // The decoded calendar row supplies the id that every native row's calendar_id must match.
        val calendar = DavDeviceCalendarRow.of(decodeDavCalendarValues(calendarSignature))
        if (resourceId.isNotEmpty()) {
            // Remote-backed entry: carries an original reference and an etag, no native rows
            davDeviceCalendarMemberIdentity(source.collectionId, resourceId)
            requireNotNull(original).validate()
            require(
                calendarMailEtagIdentity(remoteVersion) != null &&
                    masterId.isEmpty() && nativeFrames.isEmpty()
            )
        } else {
            // Native-only entry: a master row plus its exceptions, all unsynced in the same calendar
            require(
                original == null && remoteVersion.isEmpty() &&
                    masterId.toLongOrNull()?.let { it > 0L } == true &&
                    nativeFrames.isNotEmpty() && nativeFrames.size <= 100_000 &&
                    nativeFrames.containsKey(masterId)
            )
            // Each map key must equal its decoded row's id, so a frame cannot be stored under
            // another row's id.
            val rows = nativeFrames.map { (id, encoded) ->
                DavDeviceCalendarRow.of(decodeDavCalendarKeptFrame(encoded).values)
                    .also { row -> require(
                        row.id.toString() == id &&
                            row.get("calendar_id") == calendar.id.toString() &&
                            davCalendarNativeCreationUnmarked(row) &&
                            row.get("lastSynced") == "0"
                    ) }
            }
            // single throws if no row or more than one row lacks original_id, so there must be
            // exactly one master.
            val master = rows.single { it.get("original_id").isNullOrEmpty() }
            // Every non-master row must point at this master, which rejects exceptions belonging
            // to another series.
            require(
                master.id.toString() == masterId &&
                    rows.all { it.id.toString() == masterId ||
                        it.get("original_id") == masterId }
            )
        }
        // Participants are sorted so that set iteration order cannot change the output.
        val fields = arrayOf(
            "dav-calendar-unmapped-retention-v1", source.encode(), reviewParentId, accountKey,
            principalUrl, CollectionFields.encode(*participants.sorted().toTypedArray()),
            calendarSignature, resourceId, original?.encode().orEmpty(), remoteVersion,
            masterId, encodeDavCalendarKeptFrames(nativeFrames),
        )
        // The 32,000,000-character cap matches the check in decode.
        return CollectionFields.encode(*fields).also { require(it.length <= 32_000_000) }
    }
    companion object {
        fun decode(raw: String): DavCalendarUnmappedRetention {
            // The length is checked before parsing, so oversized input is rejected cheaply.
            require(raw.length <= 32_000_000)
            val fields = CollectionFields.decode(raw)
            // Exactly twelve fields with the v1 tag first are accepted, in the order encode writes
            // them.
            require(
                fields.size == 12 &&
                    fields[0] == "dav-calendar-unmapped-retention-v1"
            )
            // Only the canonical encoding is accepted
            return DavCalendarUnmappedRetention(
                DavDeviceSource.decode(fields[1]), fields[2], fields[3], fields[4],
                CollectionFields.decode(fields[5]).toSet(), fields[6], fields[7],
                fields[8].takeIf { it.isNotEmpty() }?.let(CalendarOriginalReference::decode), fields[9], fields[10],
                decodeDavCalendarKeptFrames(fields[11])
            ).also { require(it.encode() == raw) }
        }
    }
}
