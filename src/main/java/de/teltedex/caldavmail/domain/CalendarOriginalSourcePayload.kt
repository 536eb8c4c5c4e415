/*
 * Converts a calendar definition plus groups of remote original references and their member
 * records to a nested field string, and back. On encode, the payload is validated first. Version 1
 * emits only the calendar's own encoding. Version 2 nests each group's members as record-id and
 * link pairs under the group's reference, puts a format tag in front and caps the result in bytes.
 * On read, decodeConflict accepts either a bare calendar definition or the wrapped format, and
 * decode checks each link against its group before validating the whole result again.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalSourcePayload(
    val calendar: MorgaCalendarDefinition,
    val groups: List<CalendarOriginalSourceGroup>,
    val formatVersion: Int = 2,
) {
    fun encode(): String {
        validate()
        // validate has already rejected groups for version 1, so nothing is lost by returning the
        // bare calendar encoding.
        if (formatVersion == 1) return calendar.encode()
        val groupFields = groups.map { group ->
            val members = group.members.map { member ->
                CollectionFields.encode(
                    member.recordId,
                    CalendarOriginalLink(group.reference.document, member.component).encode(),
                )
            }
            CollectionFields.encode(group.reference.encode(), *members.toTypedArray())
        }
        val encoded = CollectionFields.encode(
            FORMAT,
            calendar.encode(),
            *groupFields.toTypedArray(),
        )
        // The limit is counted in UTF-8 bytes, so non-ASCII text reaches it with fewer characters.
        require(encoded.encodeToByteArray().size <= MAX_BYTES) {
            "Das Kalenderquellen-Manifest ist zu groß."
        }
        return encoded
    }

    private fun validate() {
        // Version 1 may not carry groups, because its encoding has no place for them.
        require(
            formatVersion in 1..2 &&
                (formatVersion == 2 || groups.isEmpty())
        )
        require(
            calendar.id.isNotBlank() &&
                calendar.id.length <= 200 &&
                '\n' !in calendar.id &&
                '\r' !in calendar.id &&
                calendar.revision >= 0
        )
        // The calendar is parsed back from its own encoding, so one that could not be read later
        // fails now.
        MorgaCalendarDefinition.decode(
            calendar.id,
            calendar.encode(),
        )
        validateCalendarOriginalSourceGroups(groups)
    }

    companion object {
        private const val FORMAT = "calendar-source-original-v1"
        private const val MAX_BYTES = 1_000_000

        fun decodeConflict(
            id: String,
            raw: String,
            revision: Long,
        ): CalendarOriginalSourcePayload {
            // An empty field list gives null here and falls through to decode, which rejects it.
            val firstField = CollectionFields.decode(raw).firstOrNull()
            // Plain calendar definitions are wrapped as format version 1 without groups.
            if (firstField == "calendar-source-v1") {
                return CalendarOriginalSourcePayload(
                    MorgaCalendarDefinition.decode(
                        id,
                        raw,
                        revision,
                    ),
                    emptyList(),
                    formatVersion = 1,
                )
            }
            return decode(id, raw, revision)
        }

        fun decode(
            id: String,
            raw: String,
            revision: Long,
        ): CalendarOriginalSourcePayload {
            // A string's UTF-8 byte count is never below its character count, so the cheap length
            // test can fail before any byte array is built.
            require(raw.length <= MAX_BYTES && raw.encodeToByteArray().size <= MAX_BYTES)
            val fields = CollectionFields.decode(raw)
            require(fields.size >= 2 && fields[0] == FORMAT)
            // Field 0 is the format tag and field 1 is the calendar, so every later field is one
            // group.
            val groups = fields.drop(2).map { groupRaw ->
                val groupFields = CollectionFields.decode(groupRaw)
                require(groupFields.isNotEmpty())
                val reference = CalendarOriginalRemoteReference.decode(groupFields[0])
                val members = groupFields.drop(1).map { memberRaw ->
                    val member = CollectionFields.decode(memberRaw)
                    // A member is exactly two fields, the record id and its encoded link.
                    require(member.size == 2)
                    val link = CalendarOriginalLink.decode(member[1])
                    require(link.document == reference.document) {
                        "Komponente und Originalgeneration stimmen nicht überein."
                    }
                    CalendarOriginalSourceMember(member[0], link.component)
                }
                CalendarOriginalSourceGroup(reference, members)
            }
            return CalendarOriginalSourcePayload(
                MorgaCalendarDefinition.decode(
                    id,
                    fields[1],
                    revision,
                ),
                groups,
            ).also { it.validate() }
        }
    }
}
