/*
 * Holds the data needed to create a calendar resource on a device and turns it into a single
 * canonical string, and parses that string back. encode() validates every field before writing a
 * tagged field list: v1 is the plain form, v2 adds a recreation intent, and v3 wraps an inner
 * payload together with a review parent id. decode() rebuilds the object and then requires that
 * re-encoding gives back the exact input.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarCreatePayload(
    val source: DavDeviceSource,
    val resourceId: String,
    val proposed: CalendarOriginalReference,
    val calendarSignature: String,
    val nativeFrames: Map<String, String>,
    val participantAddresses: Set<String>,
    val principalUrl: String,
    val result: CalendarOriginalReference? = null,
    val resultVersion: String = "",
    val recreation: DavCalendarRecreationIntent? = null,
    val reviewParentId: String = "",
) {
    /**
     * Fixed text, so field values never appear in the string form.
     */
    override fun toString(): String = "DavDeviceCalendarCreatePayload"

    fun encode(): String {
        if (reviewParentId.isNotEmpty()) {
            // The parent id must be lowercase hex in 8-4-4-4-12 groups, and a v3 wrapper never
            // carries a recreation intent.
            require(recreation == null && Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}").matches(reviewParentId))
            // The payload without a parent id is wrapped together with the parent id.
            return CollectionFields.encode("dav-calendar-create-v3", copy(reviewParentId = "").encode(), reviewParentId).also {
                require(it.length <= 32_000_000)
            }
        }
        source.validate()
        require(source.kind == DavDeviceKind.CALENDAR)
        // Called only for its checks; the returned value is discarded.
        davDeviceCalendarMemberIdentity(source.collectionId, resourceId)
        proposed.validate()
        require(proposed.interpretationTimeZone.isNotBlank())
        recreation?.also {
            require(it.historical.id == proposed.id && it.historical.interpretationTimeZone == proposed.interpretationTimeZone)
        }
        require(calendarSignature.isNotEmpty() && nativeFrames.isNotEmpty() && nativeFrames.size <= 100_000)
        val calendar = DavDeviceCalendarRow.of(decodeDavCalendarValues(calendarSignature))
        // Only the exact form that the row re-encodes to is accepted, so equivalent spellings of
        // the signature fail.
        require(calendar.encode() == calendarSignature)
        val events = nativeFrames.map { (id, frame) ->
            DavDeviceCalendarNativeBaseline.decode(frame).event.also {
                require(it.id.toString() == id && it["calendar_id"] == calendar.id.toString())
                require(recreation != null || davCalendarNativeCreationUnmarked(it))
            }
        }
        // Exactly one frame may lack originalInstanceTime; that frame is the master. For example,
        // frames 1 (master) and 2 (original_id "1") pass, while two masters fail.
        require(events.count { it["originalInstanceTime"].isNullOrEmpty() } == 1)
        val master = events.single { it["originalInstanceTime"].isNullOrEmpty() }
        require(master["original_id"].isNullOrEmpty() && events.all { it == master || it["original_id"] == master.id.toString() })

        require(principalUrl.isNotBlank() && principalUrl.length <= 8192 && principalUrl.all { it >= ' ' })
        require(participantAddresses.size <= 256)
        participantAddresses.forEach { DavDeviceCalendarSetup(it).validate() }
        // result and resultVersion are either both set or both absent.
        require((result == null) == resultVersion.isEmpty())
        result?.also {
            require(it.id == proposed.id && it.interpretationTimeZone == proposed.interpretationTimeZone)
            require(calendarMailEtagIdentity(resultVersion) != null)
            it.validate()
        }

        // Frame entries and addresses are sorted, so the order of the map or set never changes the
        // output.
        val fields = listOf(if (recreation == null) "dav-calendar-create-v1" else "dav-calendar-create-v2", source.encode(), resourceId, proposed.encode(), calendarSignature,
            CollectionFields.encode(*nativeFrames.entries.sortedBy { it.key }
                .map { CollectionFields.encode(it.key, it.value) }.toTypedArray()),
            CollectionFields.encode(*participantAddresses.sorted().toTypedArray()), principalUrl, result?.encode().orEmpty(), resultVersion)
        // v1 has ten fields, and v2 appends the recreation intent as an eleventh.
        return CollectionFields.encode(*(fields + listOfNotNull(recreation?.encode())).toTypedArray()).also { require(it.length <= 32_000_000) }
    }

    companion object {
        /**
         * Every branch ends by re-encoding, which reruns all of encode's checks and rejects any
         * input that is not in canonical form.
         */
        fun decode(raw: String): DavDeviceCalendarCreatePayload {
            require(raw.length <= 32_000_000)
            val f = CollectionFields.decode(raw)
            if (f.size == 3 && f[0] == "dav-calendar-create-v3") return decode(f[1]).let {
                // Rejects nested v3 wrappers.
                require(it.reviewParentId.isEmpty())
                it.copy(reviewParentId = f[2]).also { decoded -> require(decoded.encode() == raw) }
            }
            val recreation = f.size == 11 && f[0] == "dav-calendar-create-v2"
            require(recreation || (f.size == 10 && f[0] == "dav-calendar-create-v1"))
            val frames = CollectionFields.decode(f[5]).map { CollectionFields.decode(it).also { p -> require(p.size == 2) }.let { p -> p[0] to p[1] } }
            // Duplicate frame ids would otherwise be collapsed silently by toMap, so they are
            // rejected here.
            require(frames.map { it.first }.toSet().size == frames.size)
            return DavDeviceCalendarCreatePayload(DavDeviceSource.decode(f[1]), f[2], CalendarOriginalReference.decode(f[3]),
                f[4], frames.toMap(), CollectionFields.decode(f[6]).toSet(), f[7], f[8].takeIf { it.isNotEmpty() }?.let(CalendarOriginalReference::decode),
                f[9], if (recreation) DavCalendarRecreationIntent.decode(f[10]) else null)
                .also { require(it.encode() == raw) }
        }
    }
}
