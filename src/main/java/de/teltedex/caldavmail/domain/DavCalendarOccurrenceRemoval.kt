/*
 * Carries one occurrence-override mapping and an optional native frame, and converts them to and
 * from a single CollectionFields string. encode enforces the rules each time it runs, and decode
 * re-encodes and compares, so decoding rejects input that breaks a rule or does not reproduce the
 * same text.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarOccurrenceRemoval(
    val mapping: DavDeviceMapping,
    val nativeFrame: String?,
) {
    /**
     * A null frame is written as an empty second field.
     */
    fun encode(): String {
        val encoded = CollectionFields.encode(*arrayOf(
            mapping.encode(),
            nativeFrame.orEmpty(),
        ))
        // The mapping must describe an occurrence override, and a native frame
        // must belong to the same row with unchanged identity fields.
        val baseline = DavDeviceCalendarNativeBaseline
            .decode(mapping.baselineProjection)
        // A null or empty original_id makes require throw IllegalArgumentException.
        require(!baseline.event.get("original_id").isNullOrEmpty())
        nativeFrame?.let {
            val frame = DavDeviceCalendarNativeBaseline.decode(it)
            // The frame must carry the mapping's provider id and match the baseline on every
            // native identity field.
            require(frame.event.id.toString() == mapping.providerId &&
                davCalendarNativeIdentityFields.all { field ->
                    frame.event.get(field) == baseline.event.get(field)
                })
        }
        return encoded
    }

    override fun toString(): String = "DavCalendarOccurrenceRemoval"

    companion object {
        fun decode(raw: String): DavCalendarOccurrenceRemoval {
            val fields = CollectionFields.decode(raw)
            // Exactly two fields are required; an empty second field becomes a null frame.
            require(fields.size == 2)
            val removal = DavCalendarOccurrenceRemoval(
                DavDeviceMapping.decode(fields[0]),
                fields[1].ifEmpty { null },
            )
            // Re-encoding must return the raw text unchanged, which also reruns encode's checks.
            require(removal.encode() == raw)
            return removal
        }
    }
}
