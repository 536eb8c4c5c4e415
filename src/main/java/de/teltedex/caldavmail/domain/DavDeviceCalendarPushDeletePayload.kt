/*
 * Holds the payload of a calendar push delete and converts it to and from a CollectionFields
 * string tagged with a format version. A record without a keep request is written as v1 with seven
 * fields, and a record with one as v2 with ten. encode checks every field rule before writing.
 * decode parses the fields and then requires that re-encoding returns the exact input, so the
 * field rules apply to both directions and only the canonical form of a record is accepted.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarPushDeletePayload(
    val native: DavDeviceCalendarDeletePayload,
    val principalUrl: String,
    val participants: Set<String>,
    val serverGone: Boolean = false,
    val nativeState: DavDeviceOperationState = DavDeviceOperationState.PREPARED,
    val nativeVersion: String = "",
    val keepRequestId: String = "",
    val keepRequestVersion: String = "",
    val remoteOriginal: CalendarOriginalReference = native.original,
) {
    /**
     * Returns only the type name, so logs show none of the field values.
     */
    override fun toString(): String = "DavDeviceCalendarPushDeletePayload"

    fun encode(): String {
        // The nested delete payload must carry no keep request of its own. nativeState may leave
        // PREPARED only after serverGone, and from then on needs a 64-character lowercase hex
        // version; for example serverGone=false with DISPATCHING fails.
        require(native.keepRequestId.isEmpty() &&
            principalUrl.isNotBlank() &&
            participants.isNotEmpty() &&
            nativeState in setOf(DavDeviceOperationState.PREPARED,
                DavDeviceOperationState.DISPATCHING,
                DavDeviceOperationState.NOT_APPLIED,
                DavDeviceOperationState.CONFIRMED) &&
            (serverGone || nativeState == DavDeviceOperationState.PREPARED) &&
            if (nativeState == DavDeviceOperationState.PREPARED) {
                nativeVersion.isEmpty()
            } else serverGone && nativeVersion.matches(Regex("[a-f0-9]{64}")))
        // A keep request is either fully absent, with both fields empty, or is a lowercase
        // UUID-shaped id together with a 64-character hex version.
        require(if (keepRequestId.isEmpty()) {
            keepRequestVersion.isEmpty()
        } else keepRequestId.matches(
            Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) &&
            keepRequestVersion.matches(Regex("[a-f0-9]{64}")))
        remoteOriginal.validate()
        // Without a keep request the remote original must equal the native original; with one it
        // may differ, but only outside its id and time zone.
        require(remoteOriginal.id == native.original.id &&
            remoteOriginal.interpretationTimeZone == native.original.interpretationTimeZone &&
            (keepRequestId.isNotEmpty() || remoteOriginal == native.original))
        // v2 appends the keep request and the remote original to the v1 fields
        val encoded = CollectionFields.encode(*(listOf(
            if (keepRequestId.isEmpty()) "dav-calendar-push-delete-v1" else "dav-calendar-push-delete-v2",
            native.encode(), principalUrl, CollectionFields.encode(*participants.sorted().toTypedArray()),
            if (serverGone) "1" else "0", nativeState.name, nativeVersion) +
            if (keepRequestId.isEmpty()) {
                emptyList()
            } else listOf(keepRequestId,
                keepRequestVersion, remoteOriginal.encode())).toTypedArray())
        // This length cap matches the one decode applies to its input.
        require(encoded.length <= 32_000_000)
        return encoded
    }

    companion object {
        fun decode(raw: String): DavDeviceCalendarPushDeletePayload {
            require(raw.length <= 32_000_000)
            val fields = CollectionFields.decode(raw)
            // Field 4 must be "0" or "1". An unknown state name in field 5 makes valueOf throw.
            require((fields.size == 7 && fields[0] == "dav-calendar-push-delete-v1" ||
                fields.size == 10 && fields[0] == "dav-calendar-push-delete-v2") &&
                fields[4] in setOf("0", "1"))
            val native = DavDeviceCalendarDeletePayload.decode(fields[1])
            return DavDeviceCalendarPushDeletePayload(native, fields[2],
                CollectionFields.decode(fields[3]).toSet(), fields[4] == "1",
                DavDeviceOperationState.valueOf(fields[5]), fields[6],
                if (7 < fields.size) fields[7] else "",
                if (8 < fields.size) fields[8] else "",
                fields.getOrNull(9)?.let { CalendarOriginalReference.decode(it) }
                    ?: DavDeviceCalendarDeletePayload.decode(fields[1]).original).also {
                // This rejects anything that does not re-encode identically, such as unsorted or
                // duplicate participants, or a v2 tag with an empty keep id, which would re-encode
                // as v1.
                require(it.encode() == raw)
            }
        }
    }
}
