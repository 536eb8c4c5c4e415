/*
 * Turns a calendar direction change into a versioned field string and parses it back. encode
 * writes the short v1 form when every optional field is at its default. Otherwise it writes v2
 * with the marker flag, the marker and the principal URL, v3 when a rollback id is also set, and
 * v4 when a reconnect is present. decode accepts each form only with its exact field count, then
 * requires that re-encoding gives back the same input.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarDirectionPayload(
    val source: DavDeviceSource,
    val previous: DavDeviceDirection,
    val target: DavDeviceDirection,
    val setup: DavDeviceCalendarSetup,
    val previousMarker: String? = null,
    val principalUrl: String = "",
    val rollbackOf: String = "",
    val reconnect: DavCalendarConnectionChange? = null
) {
    fun encode(): String {
        source.validate()
        setup.validate()
        // Only calendar sources are accepted, and the payload must either change direction or
        // carry a reconnect.
        require(source.kind == DavDeviceKind.CALENDAR && (previous != target || reconnect != null))
        if (reconnect == null && previousMarker == null && principalUrl.isEmpty() && rollbackOf.isEmpty()) {
            return CollectionFields.encode("dav-calendar-direction-v1", source.encode(), previous.name, target.name, setup.encode())
        }
        // Principal URL must be non-blank, bounded and free of whitespace or control characters.
        require(principalUrl.isNotBlank() && principalUrl.length <= 4096 && principalUrl.none { it <= ' ' })
        previousMarker?.let {
            // The marker may hold at most 1024 characters, none below a space.
            require(it.length <= MAX_PREVIOUS_MARKER_LENGTH && it.all { character -> character.code >= 0x20 })
        }
        val base = listOf(
            when {
                // Reconnect takes precedence: with a rollback id and no reconnect the result is
                // v3; with both it is v4.
                reconnect != null -> "dav-calendar-direction-v4"
                rollbackOf.isEmpty() -> "dav-calendar-direction-v2"
                else -> "dav-calendar-direction-v3"
            },
            source.encode(),
            previous.name,
            target.name,
            setup.encode(),
            if (previousMarker == null) "0" else "1",
            previousMarker.orEmpty(),
            principalUrl
        )
        // A rollback id must be empty or a lowercase hyphenated UUID.
        require(rollbackOf.isEmpty() || rollbackOf.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")))
        // v2 has 8 fields and v3 has 9. v4 always keeps the rollback slot, even when it is empty,
        // which gives 10.
        return CollectionFields.encode(
            *if (reconnect != null) (base + listOf(rollbackOf, reconnect.encode())).toTypedArray()
            else if (rollbackOf.isEmpty()) base.toTypedArray() else (base + rollbackOf).toTypedArray()
        )
    }

    companion object {
        fun decode(value: String): DavDeviceCalendarDirectionPayload {
            val fields = CollectionFields.decode(value)
            val legacy = fields.size == 5 && fields[0] == "dav-calendar-direction-v1"
            val rollback = fields.size == 9 && fields[0] == "dav-calendar-direction-v3"
            val reconnect = fields.size == 10 && fields[0] == "dav-calendar-direction-v4"
            // Every non-v1 form needs a "0" or "1" marker flag in field 5.
            require(
                (legacy || ((rollback || reconnect || (fields.size == 8 && fields[0] == "dav-calendar-direction-v2"))
                    && fields[5] in setOf("0", "1")))
            )
            return DavDeviceCalendarDirectionPayload(
                source = DavDeviceSource.decode(fields[1]),
                previous = DavDeviceDirection.valueOf(fields[2]),
                target = DavDeviceDirection.valueOf(fields[3]),
                setup = DavDeviceCalendarSetup.decode(fields[4]),
                previousMarker = if (legacy || fields[5] == "0") null else fields[6],
                principalUrl = if (legacy) "" else fields[7],
                rollbackOf = if (rollback || reconnect) fields[8] else "",
                reconnect = if (reconnect) DavCalendarConnectionChange.decode(fields[9]) else null
            ).also { require(it.encode() == value) }
        }

        private const val MAX_PREVIOUS_MARKER_LENGTH = 1024
    }
}
