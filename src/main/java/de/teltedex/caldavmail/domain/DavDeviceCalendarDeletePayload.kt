/*
 * Encodes and decodes a request to delete a calendar resource from a device source as a list of
 * fields joined by CollectionFields. There are two layouts: v1 has six fields, and v2 has nine,
 * adding the keep request id, its version and remoteOriginal. encode checks every invariant before
 * it writes anything. decode fills the missing v2 fields with defaults, re-encodes the result and
 * requires exactly the input string, so it accepts only canonical text that passes encode's
 * checks.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarDeletePayload(
    val source: DavDeviceSource,
    val resourceId: String,
    val original: CalendarOriginalReference,
    val mappings: List<DavDeviceMapping>,
    val calendarSignature: String,
    val keepRequestId: String = "",
    val keepRequestVersion: String = "",
    val remoteOriginal: CalendarOriginalReference = original,
) {
    /**
     * Returns only the class name, so mappings, ids and the signature stay out of logged text.
     */
    override fun toString() = "DavDeviceCalendarDeletePayload"

    fun encode(): String {
        source.validate()
        require(
            source.kind == DavDeviceKind.CALENDAR &&
                mappings.isNotEmpty() &&
                mappings.size <= 100000
        )
        // Each mapping must point at this payload's resourceId and original, and no two mappings
        // may share an entityKey or a providerId.
        require(
            mappings.all { it.resourceId == resourceId && it.original == original } &&
                mappings.distinctBy { it.entityKey }.size == mappings.size &&
                mappings.distinctBy { it.providerId }.size == mappings.size
        )
        original.validate()
        // The signature is parsed and turned into a row only to validate it; the row is discarded,
        // and any exception from parsing propagates out of encode.
        DavDeviceCalendarRow.of(decodeDavCalendarValues(calendarSignature))
        remoteOriginal.validate()
        // remoteOriginal may differ from original only when a keep request id is set, and even
        // then only outside id and interpretation time zone; the id must be lowercase hex in
        // 8-4-4-4-12 form, and the version must be 64 lowercase hex characters.
        require(
            remoteOriginal.id == original.id &&
                remoteOriginal.interpretationTimeZone == original.interpretationTimeZone &&
                if (keepRequestId.isEmpty()) {
                    keepRequestVersion.isEmpty() && remoteOriginal == original
                } else {
                    keepRequestId.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) &&
                        keepRequestVersion.matches(Regex("[a-f0-9]{64}"))
                },
        )
        // v2 appends the keep request fields; v1 carries only the base fields
        val fields = listOf(
            if (keepRequestId.isEmpty()) "dav-calendar-delete-v1" else "dav-calendar-delete-v2",
            source.encode(),
            resourceId,
            original.encode(),
            CollectionFields.encode(*mappings.map(DavDeviceMapping::encode).toTypedArray()),
            calendarSignature,
        ) + if (keepRequestId.isEmpty()) {
            emptyList()
        } else {
            listOf(keepRequestId, keepRequestVersion, remoteOriginal.encode())
        }
        // The same 32,000,000-character limit is checked first in decode.
        return CollectionFields.encode(*fields.toTypedArray()).also { require(it.length <= 32000000) }
    }

    internal companion object {
        fun decode(raw: String): DavDeviceCalendarDeletePayload {
            require(raw.length <= 32000000)
            val fields = CollectionFields.decode(raw)
            // Example: a v2 tag with only six fields, or any count of seven or eight, is rejected
            // here.
            require(
                fields.size == 6 && fields[0] == "dav-calendar-delete-v1" ||
                    fields.size == 9 && fields[0] == "dav-calendar-delete-v2"
            )
            return DavDeviceCalendarDeletePayload(
                source = DavDeviceSource.decode(fields[1]),
                resourceId = fields[2],
                original = CalendarOriginalReference.decode(fields[3]),
                mappings = CollectionFields.decode(fields[4]).map(DavDeviceMapping::decode),
                calendarSignature = fields[5],
                keepRequestId = fields.getOrElse(6) { "" },
                keepRequestVersion = fields.getOrElse(7) { "" },
                remoteOriginal = CalendarOriginalReference.decode(fields.getOrElse(8) { fields[3] }),
            ).also { payload ->
                require(payload.encode() == raw)
            }
        }
    }
}
