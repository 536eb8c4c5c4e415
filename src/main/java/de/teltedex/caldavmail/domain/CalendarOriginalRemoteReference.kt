/*
 * Pairs a remote id with a calendar original reference and serializes them as a three-field record
 * tagged calendar-original-remote-ref-v1. Decode reverses encode and rejects input with any other
 * tag or field count.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalRemoteReference(
    val id: String,
    val document: CalendarOriginalReference,
) {
    fun validate() {
        require(originalCloudId.matches(id)) {
            "Ungültige Kalenderoriginal-Dateireferenz."
        }
        document.validate()
    }

    fun encode(): String {
        // Validating first means an invalid id or document is never encoded.
        validate()
        return CollectionFields.encode(
            "calendar-original-remote-ref-v1",
            id,
            document.encode(),
        )
    }

    companion object {
        fun decode(raw: String): CalendarOriginalRemoteReference {
            // Reject oversized input before splitting it into fields.
            require(raw.length <= 512)
            val decoded = CollectionFields.decode(raw)
            require(
                decoded.size == 3 &&
                    decoded[0] == "calendar-original-remote-ref-v1",
            )
            // Validating after construction makes decoded values pass the same id and document
            // checks that encode applies.
            return CalendarOriginalRemoteReference(
                id = decoded[1],
                document = CalendarOriginalReference.decode(decoded[2]),
            ).also(CalendarOriginalRemoteReference::validate)
        }
    }
}
