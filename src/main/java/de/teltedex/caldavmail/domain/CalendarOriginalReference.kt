/*
 * Describes a stored calendar document by hex id, generation and file id, its size, its part count
 * and an optional time zone. It converts the document to and from a tagged field string. encode
 * writes one of three tagged formats depending on which optional fields differ from their
 * defaults. decode accepts any of the three formats and validates the result, so both directions
 * enforce the same rules.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalReference(
    val id: String,
    val generation: String,
    val size: Int,
    val parts: Int,
    val fileId: String = id,
    val interpretationTimeZone: String = "",
) {
    /**
     * The part count must match the size exactly. Size 2097152 gives (2097151 / 2097152) + 1 = 1
     * part, while size 2097153 gives 2 parts.
     */
    fun validate() {
        require(
            originalHex.matches(id) &&
                originalHex.matches(generation) &&
                originalHex.matches(fileId),
        ) { "Ungültige Kalenderdokument-Referenz." }
        // At most 64 MiB, split into 2 MiB parts.
        require(
            (1..67108864).contains(size) &&
                parts == (size - 1) / 2097152 + 1,
        )
        require(
            interpretationTimeZone.length <= 200 &&
                interpretationTimeZone == interpretationTimeZone.trim() &&
                interpretationTimeZone.none { character ->
                    character == '\r' || character == '\n' || character == '\u0000'
                },
        )
    }

    fun encode(): String {
        validate()
        // v3 is written whenever a time zone is set, even if fileId equals id. v1 is written when
        // fileId is the default id, and v2 in every other case.
        return when {
            interpretationTimeZone.isNotEmpty() -> {
                CollectionFields.encode(
                    "calendar-original-ref-v3",
                    id,
                    generation,
                    size.toString(),
                    parts.toString(),
                    fileId,
                    interpretationTimeZone,
                )
            }
            fileId == id -> {
                CollectionFields.encode(
                    "calendar-original-ref-v1",
                    id,
                    generation,
                    size.toString(),
                    parts.toString(),
                )
            }
            else -> {
                CollectionFields.encode(
                    "calendar-original-ref-v2",
                    id,
                    generation,
                    size.toString(),
                    parts.toString(),
                    fileId,
                )
            }
        }
    }

    companion object {
        fun decode(value: String): CalendarOriginalReference {
            val fields = CollectionFields.decode(value)
            val bound = fields.size == 7 && fields[0] == "calendar-original-ref-v3"
            val rewrapped = fields.size == 6 &&
                fields[0] == "calendar-original-ref-v2"
            require(
                rewrapped || bound || (fields.size == 5 && fields[0] == "calendar-original-ref-v1"),
            )
            // A v3 string with an empty time zone is rejected, because encode would have written
            // that value as v1 or v2.
            require(!bound || fields[6].isNotEmpty())
            return CalendarOriginalReference(
                id = fields[1],
                generation = fields[2],
                size = fields[3].toInt(),
                parts = fields[4].toInt(),
                fileId = when {
                    // v1 carries no file id, so it falls back to id, matching the constructor
                    // default.
                    rewrapped -> fields[5]
                    bound -> fields[5]
                    else -> fields[1]
                },
                interpretationTimeZone = if (bound) fields[6] else "",
            ).also { reference -> reference.validate() }
        }
    }
}
