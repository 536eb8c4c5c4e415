/*
 * Holds one native calendar step as a record. The record maps remote resources to provider rows,
 * keeps the provider frames before and after the change plus the ids that were absent, and can
 * carry a kept sub-step, a confirmed version or a rejection key. validateParents checks the record
 * against a following payload. encode checks its own invariants and then writes a tagged ten-field
 * string. decode parses that string and then calls encode again, so a string decodes only if it
 * passes every encode check.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarFollowingNativeStep(
    val nativeVersion: String,
    val mappings: List<DavDeviceMapping>,
    val before: Map<String, String>,
    val applied: Map<String, String>,
    val absent: Set<String>,
    val keptStep: DavDeviceCalendarKeptNativeStep? = null,
    val confirmedVersion: String = "",
    val keptReminderIds: Map<String, String> = emptyMap(),
    val rejectionKey: String = "",
) {
    /**
     * Returns only the type name, so string output never shows frames, mappings or versions.
     */
    override fun toString(): String = "DavCalendarFollowingNativeStep"

    /**
     * The expected refs always hold the new resource and hold the old resource only when there is
     * no keep request: an empty keepRequestId gives two keys, any other value gives one.
     */
    fun validateParents(p: DavCalendarFollowingPayload) {
        val i = p.intent
        val refs = mapOf(
            i.newResourceId to Pair(p.newResult, p.newVersion),
        ) + if (i.keepRequestId.isEmpty()) {
            mapOf(i.resourceId to Pair(p.oldResult, p.oldVersion))
        } else {
            mapOf()
        }
        // Compared as sets, so several mappings may share one resource id, but every expected
        // resource must be covered.
        require(mappings.map { it.resourceId }.toSet() == refs.keys)
        mappings.forEach { mapping ->
            val ref = refs.getValue(mapping.resourceId)
            // The decoded baseline must name the same provider row and version as its mapping;
            // etags are compared through calendarMailEtagIdentity rather than as raw strings.
            val baseline = DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection)
            require(
                mapping.original == ref.first &&
                    calendarMailEtagIdentity(mapping.remoteVersion) == calendarMailEtagIdentity(ref.second) &&
                    baseline.event.id.toString() == mapping.providerId &&
                    baseline.providerVersion == mapping.providerVersion &&
                    (mapping.providerId in before || mapping.providerId in absent),
            )
        }
        // The new resource's mappings must cover exactly the provider ids of the intent's new
        // frames.
        require(
            mappings.filter { it.resourceId == i.newResourceId }
                .map { it.providerId }.toSet() == i.newFrames.keys,
        )
        // A kept step exists exactly when the intent carries a keep request.
        require((keptStep != null) == i.keepRequestId.isNotEmpty())
        // The union of the kept step's before and absent keys must equal the intent's keptBefore
        // keys.
        keptStep?.let { kept ->
            require(
                kept.nativeVersion == nativeVersion &&
                    kept.requestVersion == i.keepVersion &&
                    !kept.remoteOnly &&
                    (kept.before.keys + kept.absent.keys) == i.keptBefore.keys &&
                    kept.creates.keys == i.keptCreates.keys &&
                    kept.checkpoint.remoteOriginal == p.oldResult &&
                    kept.checkpoint.remoteVersion == p.oldVersion,
            )
        }
    }

    fun encode(): String {
        // nativeVersion must be exactly 64 lowercase hex characters; confirmedVersion is either
        // empty or in the same form.
        val hex = Regex("[a-f0-9]{64}")
        require(nativeVersion.matches(hex) && (confirmedVersion.isEmpty() || confirmedVersion.matches(hex)))
        require(
            rejectionKey.isEmpty() ||
                rejectionKey in setOf(
                    "device.calendar.version_changed",
                    "device.calendar.native_rollback",
                ),
        )
        // A step is at most one of confirmed or rejected, never both.
        require(confirmedVersion.isEmpty() || rejectionKey.isEmpty())
        require(
            mappings.isNotEmpty() &&
                mappings.distinctBy { it.entityKey }.size == mappings.size &&
                mappings.distinctBy { it.providerId }.size == mappings.size,
        )
        // before and applied list the same provider ids, and no id in absent may also appear in
        // before.
        require(before.keys == applied.keys && absent.none { it in before })
        // Every stored frame must carry its own provider id.
        (before.entries + applied.entries).forEach { (id, frame) ->
            require(decodeDavCalendarKeptFrame(frame).values["_id"] == id)
        }
        require(keptStep != null || keptReminderIds.isEmpty())
        // Mappings and absent ids are sorted before writing, so equal steps yield the same string,
        // which the round-trip check in decode relies on.
        return CollectionFields.encode(
            "dav-calendar-following-native-v1",
            nativeVersion,
            CollectionFields.encode(*mappings.sortedBy { it.entityKey }.map(DavDeviceMapping::encode).toTypedArray()),
            encodeDavCalendarKeptFrames(before),
            encodeDavCalendarKeptFrames(applied),
            CollectionFields.encode(*absent.sorted().toTypedArray()),
            keptStep?.encode().orEmpty(),
            confirmedVersion,
            encodeDavCalendarKeptFrames(keptReminderIds),
            rejectionKey,
        ).also { require(it.length <= 32_000_000) }
    }

    companion object {
        fun decode(raw: String): DavCalendarFollowingNativeStep {
            require(raw.length <= 32_000_000)
            val f = CollectionFields.decode(raw)
            // Exactly ten fields with the version tag first; any other shape is rejected.
            require(f.size == 10 && f[0] == "dav-calendar-following-native-v1")
            return DavCalendarFollowingNativeStep(
                nativeVersion = f[1],
                mappings = CollectionFields.decode(f[2]).map(DavDeviceMapping::decode),
                before = decodeDavCalendarKeptFrames(f[3]),
                applied = decodeDavCalendarKeptFrames(f[4]),
                absent = CollectionFields.decode(f[5]).toSet(),
                keptStep = f[6].takeIf(String::isNotEmpty)?.let(DavDeviceCalendarKeptNativeStep::decode),
                confirmedVersion = f[7],
                keptReminderIds = decodeDavCalendarKeptFrames(f[8]),
                rejectionKey = f[9],
            ).also {
                // Only canonical encodings are accepted.
                require(it.encode() == raw)
            }
        }
    }
}
