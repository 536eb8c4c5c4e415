/*
 * Ties one component of a calendar original to its document reference and turns that link into a
 * six-field string. Encoding checks every field first, so decoding runs encode again to reject any
 * string that encode could not have produced.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalLink(
    val document: CalendarOriginalReference,
    val component: CalendarOriginalComponent,
) {
    internal fun encode(): String {
        document.validate()

        require(component.uid.isNotBlank())

        if (component.recurrenceId.isEmpty()) {
            require(component.valueType.isEmpty() && component.timeZone.isEmpty())
        } else {
            // DATE needs exactly eight digits and no time zone. DATE-TIME needs eight digits, T
            // and six digits, and a trailing Z forbids a time zone. Any other value type fails.
            when (component.valueType) {
                "DATE" -> require(
                    component.recurrenceId.matches(Regex("[0-9]{8}")) &&
                        component.timeZone.isEmpty(),
                )

                "DATE-TIME" -> require(
                    component.recurrenceId.matches(Regex("[0-9]{8}T[0-9]{6}Z?")) &&
                        (!component.recurrenceId.endsWith('Z') || component.timeZone.isEmpty()),
                )

                else -> error("Ungültige Kalenderkomponenten-Zuordnung.")
            }
        }

        // The version tag goes first so that decode can check it, and the field order must match
        // decode's indices 0 to 5.
        return CollectionFields.encode(
            "calendar-original-link-v1",
            document.encode(),
            component.uid,
            component.recurrenceId,
            component.valueType,
            component.timeZone,
        )
    }

    companion object {
        fun decode(raw: String): CalendarOriginalLink {
            val fields = CollectionFields.decode(raw)

            require(
                fields.size == 6 &&
                    fields[0] == "calendar-original-link-v1",
            )

            // encode() runs here only for its checks, so a decoded link meets the same rules as
            // one built in code.
            return CalendarOriginalLink(
                document = CalendarOriginalReference.decode(fields[1]),
                component = CalendarOriginalComponent(
                    uid = fields[2],
                    recurrenceId = fields[3],
                    valueType = fields[4],
                    timeZone = fields[5],
                ),
            ).also { it.encode() }
        }
    }
}
