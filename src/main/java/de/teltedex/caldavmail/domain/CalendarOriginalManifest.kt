/*
 * Turns a reference and its list of chunk descriptors into one tagged field string, and parses
 * that string back. Both directions check that the number of chunks, the total size, each chunk
 * size and each hex digest agree with the reference. decode checks the input length and the field
 * count before it builds anything, then validates the result.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalManifest(
    val reference: CalendarOriginalReference,
    val parts: List<CalendarOriginalPart>,
) {
    fun encode(): String {
        validate()
        return CollectionFields.encode(
            "calendar-original-manifest-v1",
            reference.encode(),
            *parts.map { CollectionFields.encode(it.size.toString(), it.digest) }.toTypedArray(),
        )
    }

    fun validate() {
        reference.validate()
        // Example: a reference of size 5000000 needs three parts of 2097152, 2097152 and 805696
        // bytes. The sum uses Long, so this check cannot overflow.
        require(parts.size == reference.parts && parts.sumOf { it.size.toLong() } == reference.size.toLong())
        // Every part is a 2 MiB chunk, only the last one may be shorter.
        parts.forEachIndexed { index, part ->
            require(part.size == minOf(
                2097152,
                reference.size - index * 2097152,
            ))
            require(originalHex.matches(part.digest))
        }
    }

    companion object {
        fun decode(value: String): CalendarOriginalManifest {
            require(value.length <= 16384)
            val fields = CollectionFields.decode(value)
            require(fields.size >= 3 && fields[0] == "calendar-original-manifest-v1")
            val reference = CalendarOriginalReference.decode(fields[1])
            // The expected count is the tag, the reference and one field per part, so extra or
            // missing parts fail before any part is parsed.
            require(fields.size == reference.parts + 2)
            return CalendarOriginalManifest(
                reference,
                fields.drop(2).map { fragment ->
                    CollectionFields.decode(fragment).also {
                        require(it.size == 2)
                    }.let { CalendarOriginalPart(it[0].toInt(), it[1]) }
                },
            ).also { it.validate() }
        }
    }
}
