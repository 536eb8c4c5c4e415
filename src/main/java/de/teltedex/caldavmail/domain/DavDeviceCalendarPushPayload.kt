/*
 * Serializes and parses a calendar change pushed from a device as a nested CollectionFields record
 * tagged with a version string. encode peels optional features off in a fixed order (review
 * parent, reply plan, native date fields, kept creates, removals, additions, schema 2). For each
 * one it wraps the encoding of a copy without that feature, until the flat v1–v5 record is
 * reached, where the core checks run. decode unwraps these layers recursively and then re-encodes
 * the result, so it accepts only text that encode would produce. Every encode path ends with the
 * same 32,000,000-character cap.
 */
package de.teltedex.caldavmail.domain

/**
 * Fields with defaults are optional features, and their absence (empty string or collection, null,
 * or zero) decides which version tags encode writes.
 */
data class DavDeviceCalendarPushPayload(
    val source: DavDeviceSource,
    val resourceId: String,
    val previous: CalendarOriginalReference,
    val proposed: CalendarOriginalReference,
    val participantAddresses: Set<String>,
    val principalUrl: String,
    val result: CalendarOriginalReference? = null,
    val resultVersion: String = "",
    val nativeFields: Map<String, Set<String>>? = null,
    val keepRequestId: String = "",
    val keepRequestVersion: String = "",
    val keptBefore: Map<String, String> = emptyMap(),
    val keptTargets: Map<String, String> = emptyMap(),
    val revisionEpochMillis: Long = 0,
    val nativeFrames: Map<String, String> = emptyMap(),
    val schemaVersion: Int = 1,
    val nativeAdditions: Set<String> = emptySet(),
    val nativeRemovals: Map<String, DavCalendarOccurrenceRemoval> = emptyMap(),
    val keptCreates: Map<String, String> = emptyMap(),
    val reply: DavCalendarReplyPlan? = null,
    val reviewParentId: String = "",
) {
    // Newer features are layered as wrappers around the encoding of the payload without them.
    fun encode(): String {
        // Schema 2 is written as a v6 wrapper around a schema-1 record, so the flat record itself
        // never stores a schema number.
        require(schemaVersion in 1..2)
        if (reviewParentId.isNotEmpty()) {
            // A review parent needs a lowercase hex id in the 8-4-4-4-12 shape, a kept request and
            // schema 2.
            require(reviewParentId.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) &&
                keepRequestId.isNotEmpty() && schemaVersion == 2)
            // The inner copy has the parent id cleared, so the recursive call falls through to the
            // next feature check and the id becomes the third field.
            val encoded = CollectionFields.encode(
                "dav-calendar-push-v12",
                copy(reviewParentId = "").encode(),
                reviewParentId,
            )
            require(encoded.length <= 32_000_000)
            return encoded
        }
        reply?.let {
            // A reply plan needs schema 2, native fields, and either kept state or native frames.
            require(schemaVersion == 2 && nativeFields != null && (keepRequestId.isNotEmpty() || nativeFrames.isNotEmpty()))
            // The edited entities must be exactly those whose native fields contain any
            // participation field, so a participation field never appears without a matching edit.
            require(it.edits.keys == nativeFields.filterValues { fields -> fields.any(davCalendarEditableParticipationFields::contains) }.keys)
            // Each edited entity must list every participation field, because decode restores the
            // whole set for each edited id.
            require(it.edits.keys.all { id -> nativeFields.getValue(id).containsAll(davCalendarEditableParticipationFields) })
            // Each edit's participant must match one of participantAddresses, ignoring case.
            require(it.edits.values.all { edit -> participantAddresses.any { address -> address.equals(edit.participant, ignoreCase = true) } })
            // A plan that is handed off requires a result.
            require(!it.handedOff || result != null)
            val encoded = CollectionFields.encode(
                "dav-calendar-push-v11",
                copy(nativeFields = nativeFields.mapValues { (_, fields) -> fields - davCalendarEditableParticipationFields }, reply = null).encode(),
                it.encode(),
            )
            require(encoded.length <= 32_000_000)
            return encoded
        }
        // Collects, per entity, the date fields among its native fields and drops entities with
        // none, e.g. {a: {x, d}, b: {x}} becomes {a: {d}} when only d is a date field.
        val nativeDates = (nativeFields ?: emptyMap())
            .mapValues { (_, fields) -> fields.intersect(davCalendarNativeDateFields) }
            .filterValues(Set<String>::isNotEmpty)
        if (nativeDates.isNotEmpty()) {
            // Date fields are only carried alongside a kept request.
            require(keepRequestId.isNotEmpty())
            val encoded = CollectionFields.encode(
                "dav-calendar-push-v10",
                copy(nativeFields = nativeFields!!.mapValues { (_, fields) -> fields - davCalendarNativeDateFields }).encode(),
                CollectionFields.encode(*nativeDates.entries.sortedBy(Map.Entry<String, Set<String>>::key).map { (id, fields) ->
                    CollectionFields.encode(id, CollectionFields.encode(*fields.sorted().toTypedArray()))
                }.toTypedArray()),
            )
            require(encoded.length <= 32_000_000)
            return encoded
        }
        if (keptCreates.isNotEmpty()) {
            // Kept creates need schema 2 and a kept request, allow no additions or removals, must
            // not reuse a keptBefore key, and are capped at 100,000.
            require(schemaVersion == 2 && keepRequestId.isNotEmpty() && nativeAdditions.isEmpty() &&
                nativeRemovals.isEmpty() && keptCreates.keys.none(keptBefore::containsKey) && keptCreates.size <= 100_000)
            // No decoded kept-create frame may contain the value "_id".
            keptCreates.values.forEach { require("_id" !in decodeDavCalendarKeptFrame(it).values) }
            val encoded = CollectionFields.encode(
                "dav-calendar-push-v9",
                copy(keptCreates = emptyMap()).encode(),
                encodeDavCalendarKeptFrames(keptCreates),
            )
            require(encoded.length <= 32_000_000)
            return encoded
        }
        if (nativeRemovals.isNotEmpty()) {
            // Removals need schema 2, no kept request, native fields and frames, at most 100,000
            // entries. Each removed id must either lack native fields or be a native addition.
            require(schemaVersion == 2 && keepRequestId.isEmpty() && nativeFields != null &&
                nativeFrames.isNotEmpty() && nativeRemovals.size <= 100_000 &&
                nativeRemovals.keys.all { it !in nativeFields || it in nativeAdditions })
            val encoded = CollectionFields.encode(
                "dav-calendar-push-v8",
                copy(nativeRemovals = emptyMap()).encode(),
                CollectionFields.encode(*nativeRemovals.entries.sortedBy(Map.Entry<String, DavCalendarOccurrenceRemoval>::key)
                    .map { (id, removal) ->
                        require(removal.mapping.entityKey == id && removal.mapping.resourceId == resourceId &&
                            removal.mapping.original == previous)
                        // Entries are sorted by id so the encoding is canonical.
                        CollectionFields.encode(id, removal.encode())
                    }.toTypedArray()),
            )
            require(encoded.length <= 32_000_000)
            return encoded
        }
        if (nativeAdditions.isNotEmpty()) {
            // Additions need schema 2, no kept request, native fields, at most 100,000 ids, and a
            // native frame for each id.
            require(schemaVersion == 2 && keepRequestId.isEmpty() && nativeFields != null &&
                nativeAdditions.size <= 100_000 && nativeAdditions.all(nativeFrames::containsKey))
            val encoded = CollectionFields.encode(
                "dav-calendar-push-v7",
                copy(schemaVersion = 1, nativeAdditions = emptySet()).encode(),
                CollectionFields.encode(*nativeAdditions.sorted().toTypedArray()),
            )
            require(encoded.length <= 32_000_000)
            return encoded
        }
        if (schemaVersion == 2) {
            // Schema 2 with no other wrapped feature is a two-field v6 record around the schema-1
            // encoding.
            val encoded = CollectionFields.encode("dav-calendar-push-v6", copy(schemaVersion = 1).encode())
            require(encoded.length <= 32_000_000)
            return encoded
        }
        // The core checks below run only once, on the innermost record.
        source.validate()
        require(source.kind == DavDeviceKind.CALENDAR)
        // The return value is discarded, so the call matters only for any failure it raises.
        davDeviceCalendarMemberIdentity(source.collectionId, resourceId)
        previous.validate()
        proposed.validate()
        result?.validate()
        // previous and proposed must share an id and a non-blank interpretation time zone, and
        // must differ.
        require(previous.id == proposed.id && previous != proposed &&
            previous.interpretationTimeZone.isNotBlank() &&
            previous.interpretationTimeZone == proposed.interpretationTimeZone)
        // The principal URL must be non-blank, at most 8,192 characters, with no character below a
        // space.
        require(principalUrl.isNotBlank() && principalUrl.length <= 8_192 && principalUrl.none { it < ' ' })
        require(participantAddresses.size <= 256)
        participantAddresses.forEach { DavDeviceCalendarSetup(it).validate() }
        // result and resultVersion are present or absent together.
        require((result == null) == resultVersion.isEmpty())
        // A result must keep the original's id and time zone, and its version must parse as an
        // ETag identity.
        require(result == null || (
            result.id == previous.id && result.interpretationTimeZone == previous.interpretationTimeZone &&
                calendarMailEtagIdentity(resultVersion) != null
            ))
        nativeFields?.let {
            // At most 100,000 entities, with non-empty ids, and fields drawn only from the
            // editable native and reminder sets.
            require(it.size <= 100_000 && it.keys.all(String::isNotEmpty) &&
                it.values.all { fields -> fields.all { field -> field in davCalendarEditableNativeFields || field in davCalendarEditableReminderFields } })
        }
        if (nativeFrames.isNotEmpty()) {
            // Frames must be keyed exactly like nativeFields. Lengths are summed as Long so a
            // large total cannot overflow Int.
            require(nativeFields != null && nativeFrames.keys == nativeFields.keys && nativeFrames.values.sumOf { it.length.toLong() } <= 32_000_000L)
            // Each frame is decoded only to validate it.
            nativeFrames.values.forEach(DavDeviceCalendarNativeBaseline::decode)
        }
        // Reminder edits need kept state or native frames to be applied.
        require(nativeFields?.values.orEmpty().any { fields -> fields.any(davCalendarEditableReminderFields::contains) }.not() ||
            keepRequestId.isNotEmpty() || nativeFrames.isNotEmpty())
        // Without a kept request, all kept fields must be empty and the revision zero.
        if (keepRequestId.isEmpty()) {
            require(keepRequestVersion.isEmpty() && keptBefore.isEmpty() && keptTargets.isEmpty() && revisionEpochMillis == 0L)
        } else {
            // The version must be exactly 64 lowercase hex characters.
            require(keepRequestId.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) &&
                keepRequestVersion.matches(Regex("[a-f0-9]{64}")) && nativeFields != null)
            // keptBefore, keptTargets and nativeFields must cover the same non-empty key set.
            require(keptBefore.isNotEmpty() && keptBefore.keys == keptTargets.keys && keptBefore.keys == nativeFields.keys)
            // The revision must be a positive whole-second millisecond value, so 1_700_000_000_500
            // fails on the modulo.
            require(revisionEpochMillis in 1..253_402_300_799_000 && revisionEpochMillis % 1_000 == 0L)
            require((keptBefore.values + keptTargets.values).sumOf { it.length.toLong() } <= 32_000_000L)
            (keptBefore.values + keptTargets.values).forEach(::decodeDavCalendarKeptFrame)
        }
        // Frames without a kept request give v4, frames with one give v5, a kept request alone
        // gives v3, no native fields gives v1, and anything else gives v2.
        val version = when {
            nativeFrames.isNotEmpty() && keepRequestId.isEmpty() -> "dav-calendar-push-v4"
            nativeFrames.isNotEmpty() -> "dav-calendar-push-v5"
            keepRequestId.isNotEmpty() -> "dav-calendar-push-v3"
            nativeFields == null -> "dav-calendar-push-v1"
            else -> "dav-calendar-push-v2"
        }
        // The record has nine base fields, then native fields at index 9, then five kept fields at
        // indexes 10–14, with frames last. This gives 9, 10, 15, 11 and 16 fields for v1–v5.
        val encoded = CollectionFields.encode(
            *listOf(
                version,
                source.encode(),
                resourceId,
                previous.encode(),
                proposed.encode(),
                CollectionFields.encode(*participantAddresses.sorted().toTypedArray()),
                principalUrl,
                result?.encode().orEmpty(),
                resultVersion,
            ).plus(nativeFields?.let {
                // Sorting by id and by field name keeps the encoding canonical.
                CollectionFields.encode(*it.entries.sortedBy(Map.Entry<String, Set<String>>::key).map { (id, fields) ->
                    CollectionFields.encode(id, CollectionFields.encode(*fields.sorted().toTypedArray()))
                }.toTypedArray())
            }.let(::listOfNotNull)).plus(
                if (keepRequestId.isEmpty()) emptyList() else listOf(
                    keepRequestId,
                    keepRequestVersion,
                    encodeDavCalendarKeptFrames(keptBefore),
                    encodeDavCalendarKeptFrames(keptTargets),
                    revisionEpochMillis.toString(),
                )
            ).plus(if (nativeFrames.isEmpty()) emptyList() else listOf(encodeDavCalendarKeptFrames(nativeFrames))).toTypedArray(),
        )
        require(encoded.length <= 32_000_000)
        return encoded
    }

    /**
     * Only the class name is returned, so logging a payload prints none of its fields.
     */
    override fun toString(): String = "DavDeviceCalendarPushPayload"

    companion object {
        // Only canonical encodings are accepted: every decoded payload must re-encode to the same text.
        fun decode(raw: String): DavDeviceCalendarPushPayload {
            // The length is checked before any parsing is done.
            require(raw.length <= 32_000_000)
            val decoded = CollectionFields.decode(raw)
            // The inner payload must not carry its own review parent, because encode never nests
            // them.
            if (decoded.size == 3 && decoded[0] == "dav-calendar-push-v12") {
                val parent = decode(decoded[1])
                require(parent.reviewParentId.isEmpty())
                // The re-encode comparison reruns every encode check and rejects non-canonical
                // text.
                return parent.copy(reviewParentId = decoded[2]).also { require(it.encode() == raw) }
            }
            if (decoded.size == 3 && decoded[0] == "dav-calendar-push-v11") {
                // Rejects a v11 directly inside a v11, which encode cannot produce.
                require(CollectionFields.decode(decoded[1]).firstOrNull() != "dav-calendar-push-v11")
                val baseline = decode(decoded[1])
                val reply = DavCalendarReplyPlan.decode(decoded[2])
                require(baseline.reply == null && baseline.nativeFields != null &&
                    reply.edits.keys.all(baseline.nativeFields::containsKey))
                // Participation fields are added back only for entities that have an edit.
                return baseline.copy(
                    nativeFields = baseline.nativeFields.mapValues { (id, fields) ->
                        fields + if (id in reply.edits) davCalendarEditableParticipationFields else emptySet()
                    },
                    reply = reply,
                ).also { require(it.encode() == raw) }
            }
            if (decoded.size == 3 && decoded[0] == "dav-calendar-push-v10") {
                // Rejects a v10 directly inside a v10.
                require(CollectionFields.decode(decoded[1]).firstOrNull() != "dav-calendar-push-v10")
                val baseline = decode(decoded[1])
                require(baseline.keepRequestId.isNotEmpty() && baseline.nativeFields != null)
                // Each entry pairs an id with a non-empty set made up only of date fields.
                val entries = CollectionFields.decode(decoded[2]).map { entry ->
                    val fields = CollectionFields.decode(entry)
                    require(fields.size == 2)
                    val dates = CollectionFields.decode(fields[1]).toSet()
                    require(dates.isNotEmpty() && dates.all(davCalendarNativeDateFields::contains))
                    fields[0] to dates
                }
                // Ids must be unique and present in the inner native fields.
                require(entries.isNotEmpty() && entries.map { it.first }.toSet().size == entries.size &&
                    entries.all { (id, _) -> id in baseline.nativeFields })
                val dates = entries.toMap()
                // Date fields are merged back into the matching entities.
                return baseline.copy(nativeFields = baseline.nativeFields.mapValues { (id, fields) -> fields + dates[id].orEmpty() })
                    .also { require(it.encode() == raw) }
            }
            if (decoded.size == 3 && decoded[0] == "dav-calendar-push-v9") {
                // Kept creates only ever wrap the v6 layer.
                require(CollectionFields.decode(decoded[1]).firstOrNull() == "dav-calendar-push-v6")
                return decode(decoded[1]).copy(keptCreates = decodeDavCalendarKeptFrames(decoded[2]))
                    .also { require(it.encode() == raw) }
            }
            if (decoded.size == 3 && decoded[0] == "dav-calendar-push-v8") {
                // Removals wrap either v6 or, when additions are present, v7.
                require(CollectionFields.decode(decoded[1]).firstOrNull() in setOf("dav-calendar-push-v6", "dav-calendar-push-v7"))
                val removals = CollectionFields.decode(decoded[2]).map { entry ->
                    val fields = CollectionFields.decode(entry)
                    require(fields.size == 2)
                    fields[0] to DavCalendarOccurrenceRemoval.decode(fields[1])
                }
                // Duplicate ids are rejected here, because toMap would otherwise keep only the
                // last one.
                require(removals.map { it.first }.toSet().size == removals.size)
                return decode(decoded[1]).copy(nativeRemovals = removals.toMap())
                    .also { require(it.encode() == raw) }
            }
            if (decoded.size == 3 && decoded[0] == "dav-calendar-push-v7") {
                // Additions wrap only a frame-carrying record, and schema 2 is restored here.
                require(CollectionFields.decode(decoded[1]).firstOrNull() in setOf("dav-calendar-push-v4", "dav-calendar-push-v5"))
                return decode(decoded[1]).copy(
                    schemaVersion = 2,
                    nativeAdditions = CollectionFields.decode(decoded[2]).toSet(),
                ).also { require(it.encode() == raw) }
            }
            if (decoded.size == 2 && decoded[0] == "dav-calendar-push-v6") {
                // v6 wraps only a flat base record.
                require(CollectionFields.decode(decoded[1]).firstOrNull() in setOf("dav-calendar-push-v1", "dav-calendar-push-v2", "dav-calendar-push-v3", "dav-calendar-push-v4", "dav-calendar-push-v5"))
                return decode(decoded[1]).copy(schemaVersion = 2).also { require(it.encode() == raw) }
            }
            // v5 carries both kept state and native frames, v3 carries only kept state, and v4
            // carries only frames.
            val framed = decoded.firstOrNull() == "dav-calendar-push-v5"
            val kept = framed || decoded.firstOrNull() == "dav-calendar-push-v3"
            val nativeFramed = framed || decoded.firstOrNull() == "dav-calendar-push-v4"
            // Field counts match the layout that encode builds for each tag.
            require((decoded.size == 9 && decoded[0] == "dav-calendar-push-v1") ||
                (decoded.size == 10 && decoded[0] == "dav-calendar-push-v2") ||
                (framed && decoded.size == 16) ||
                (kept && !nativeFramed && decoded.size == 15) ||
                (nativeFramed && !kept && decoded.size == 11))
            return DavDeviceCalendarPushPayload(
                source = DavDeviceSource.decode(decoded[1]),
                resourceId = decoded[2],
                previous = CalendarOriginalReference.decode(decoded[3]),
                proposed = CalendarOriginalReference.decode(decoded[4]),
                participantAddresses = CollectionFields.decode(decoded[5]).toSet(),
                principalUrl = decoded[6],
                result = decoded[7].ifEmpty { null }?.let(CalendarOriginalReference::decode),
                resultVersion = decoded[8],
                nativeFields = decoded.getOrNull(9)?.let {
                    val entries = CollectionFields.decode(it).map { entry ->
                        val fields = CollectionFields.decode(entry)
                        require(fields.size == 2)
                        fields[0] to CollectionFields.decode(fields[1]).toSet()
                    }
                    // Duplicate entity ids are rejected.
                    require(entries.map { it.first }.toSet().size == entries.size)
                    entries.toMap()
                },
                keepRequestId = if (kept) decoded[10] else "",
                keepRequestVersion = if (kept) decoded[11] else "",
                keptBefore = if (kept) decodeDavCalendarKeptFrames(decoded[12]) else emptyMap(),
                keptTargets = if (kept) decodeDavCalendarKeptFrames(decoded[13]) else emptyMap(),
                revisionEpochMillis = if (kept) decoded[14].toLong() else 0,
                nativeFrames = if (nativeFramed) decodeDavCalendarKeptFrames(decoded.last()) else emptyMap(),
            ).also { require(it.encode() == raw) }
        }
    }
}
