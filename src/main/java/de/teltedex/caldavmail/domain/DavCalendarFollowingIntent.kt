/*
 * Holds one calendar edit record and turns it into text and back: a calendar source, an old and a
 * new resource id, three original references, old and new frame maps, device mappings,
 * participants and optional kept-frame maps. encode checks the rules that link the fields, then
 * writes 21 fields in a fixed order through CollectionFields. It sorts the maps, mappings and
 * participants first, so the same contents always give the same text. decode splits the text back
 * into the record and then calls encode on it, so it accepts only text that encode would write
 * exactly.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarFollowingIntent(
    val source: DavDeviceSource,
    val resourceId: String,
    val newResourceId: String,
    val previous: CalendarOriginalReference,
    val oldProposed: CalendarOriginalReference,
    val newProposed: CalendarOriginalReference,
    val newUid: String,
    val revisionEpochMillis: Long,
    val calendarSignature: String,
    val inventoryVersion: String,
    val oldFrames: Map<String, String>,
    val newFrames: Map<String, String>,
    val mappings: List<DavDeviceMapping>,
    val participants: Set<String>,
    val principalUrl: String,
    val keepRequestId: String = "",
    val keepVersion: String = "",
    val keptBefore: Map<String, String> = emptyMap(),
    val keptTargets: Map<String, String> = emptyMap(),
    val keptCreates: Map<String, String> = emptyMap(),
) {
    /**
     * Every check runs before anything is written, and any failed require throws
     * IllegalArgumentException.
     */
    fun encode(): String {
        source.validate()
        require(source.kind == DavDeviceKind.CALENDAR)
        // Both ids go through davDeviceCalendarMemberIdentity before the comparison, so ids that
        // differ as text but give the same identity are still rejected.
        require(davDeviceCalendarMemberIdentity(source.collectionId, resourceId) !=
            davDeviceCalendarMemberIdentity(source.collectionId, newResourceId))
        listOf(previous, oldProposed, newProposed).forEach {
            it.validate()
            require(it.interpretationTimeZone == previous.interpretationTimeZone)
        }
        // oldProposed keeps the id of previous, while newProposed must carry a different one.
        require(oldProposed.id == previous.id && newProposed.id != previous.id)
        // revisionEpochMillis must already be a value that davCalendarEditRevisionMillis returns
        // unchanged.
        require(newUid.isNotBlank() && revisionEpochMillis == davCalendarEditRevisionMillis(revisionEpochMillis) &&
            calendarSignature.isNotEmpty() && inventoryVersion.isNotEmpty())
        // Characters below a space are rejected.
        require(principalUrl.isNotBlank() && principalUrl.length <= 8192 && principalUrl.none { it < ' ' })
        require(participants.size <= 256)
        participants.forEach { DavDeviceCalendarSetup(it).validate() }
        // keepRequestId and keepVersion are either both set or both empty.
        require(keepRequestId.isEmpty() == keepVersion.isEmpty())
        // Because the key sets must match, an empty keptBefore when there is no keep request also
        // forces keptTargets to be empty.
        require(keptBefore.keys == keptTargets.keys &&
            if (keepRequestId.isEmpty()) keptBefore.isEmpty() && keptCreates.isEmpty() else keptBefore.isNotEmpty())
        (keptBefore.values + keptTargets.values + keptCreates.values).forEach { decodeDavCalendarKeptFrame(it) }
        require(mappings.isNotEmpty() && mappings.all { it.resourceId == resourceId })
        // No two mappings may share an entityKey or a providerId.
        require(mappings.distinctBy { it.entityKey }.size == mappings.size && mappings.distinctBy { it.providerId }.size == mappings.size)
        // The check below needs oldIds.size to equal oldFrames.size, so two old frames that decode
        // to the same event id, say 7, leave a set of one and fail.
        val oldIds = oldFrames.values.map {
            DavDeviceCalendarNativeBaseline.decode(it).event.id.toString()
        }.toSet()
        // The new frames must not reuse any id from the old frames.
        require(oldFrames.isNotEmpty() && oldIds.size == oldFrames.size &&
            newFrames.isNotEmpty() && newFrames.keys.none { it in oldIds })
        // Each key in newFrames must equal the event id decoded from its own frame.
        newFrames.forEach { (id, frame) ->
            require(DavDeviceCalendarNativeBaseline.decode(frame).event.id.toString() == id)
        }
        // The order of these fields sets the indexes that decode reads.
        return CollectionFields.encode(
            "dav-calendar-following-intent-v1",
            source.encode(),
            resourceId,
            newResourceId,
            previous.encode(),
            oldProposed.encode(),
            newProposed.encode(),
            newUid,
            revisionEpochMillis.toString(),
            calendarSignature,
            inventoryVersion,
            encodeFrames(oldFrames),
            encodeFrames(newFrames),
            CollectionFields.encode(*mappings.sortedBy { it.entityKey }.map { it.encode() }.toTypedArray()),
            CollectionFields.encode(*participants.sorted().toTypedArray()),
            principalUrl,
            keepRequestId,
            keepVersion,
            encodeDavCalendarKeptFrames(keptBefore),
            encodeDavCalendarKeptFrames(keptTargets),
            encodeDavCalendarKeptFrames(keptCreates),
        ).also { require(it.length <= 32_000_000) }
    }

    /**
     * Returns only the class name, so printing an instance shows none of its fields.
     */
    override fun toString(): String = "DavCalendarFollowingIntent"

    companion object {
        /**
         * Sorting by key makes the output independent of the map's iteration order.
         */
        private fun encodeFrames(frames: Map<String, String>): String = CollectionFields.encode(
            *frames.toSortedMap().map { CollectionFields.encode(it.key, it.value) }.toTypedArray(),
        )

        private fun decodeFrames(raw: String): Map<String, String> {
            // Each entry must split into exactly a key and a value.
            val pairs = CollectionFields.decode(raw).map { CollectionFields.decode(it).also { f -> require(f.size == 2) } }
            // Repeated keys are rejected here, because associate would otherwise keep only the
            // last one.
            require(pairs.map { it[0] }.distinct().size == pairs.size)
            return pairs.associate { it[0] to it[1] }
        }

        fun decode(raw: String): DavCalendarFollowingIntent {
            require(raw.length <= 32_000_000)
            val f = CollectionFields.decode(raw)
            // The text must hold exactly 21 fields, with the first one as the format tag.
            require(f.size == 21 && f[0] == "dav-calendar-following-intent-v1")
            // The constructor checks nothing itself, so the encode call in also does all the
            // checking.
            return DavCalendarFollowingIntent(
                DavDeviceSource.decode(f[1]),
                f[2],
                f[3],
                CalendarOriginalReference.decode(f[4]),
                CalendarOriginalReference.decode(f[5]),
                CalendarOriginalReference.decode(f[6]),
                f[7],
                f[8].toLong(),
                f[9],
                f[10],
                decodeFrames(f[11]),
                decodeFrames(f[12]),
                CollectionFields.decode(f[13]).map(DavDeviceMapping::decode),
                CollectionFields.decode(f[14]).toSet(),
                f[15],
                f[16],
                f[17],
                decodeDavCalendarKeptFrames(f[18]),
                decodeDavCalendarKeptFrames(f[19]),
                decodeDavCalendarKeptFrames(f[20]),
            ).also { require(it.encode() == raw) } // only canonical encodings are accepted
        }
    }
}
