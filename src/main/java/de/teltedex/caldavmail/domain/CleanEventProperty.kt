package de.teltedex.caldavmail.domain

/**
 * Cleans a user-typed event property before it goes into an iCalendar resource: surrounding blanks
 * go, line breaks and other control characters become spaces (or are refused when
 * [forbidControls] is set), and a value longer than [maxLength] is refused with [label] named, so
 * the server never receives a property the editor would not show back.
 */
internal fun String.cleanEventProperty(label: String, maxLength: Int, forbidControls: Boolean): String {
    require(!forbidControls || none { it.isISOControl() }) { "$label enthält unzulässige Steuerzeichen." }
    val cleaned = map { if (it.isISOControl()) ' ' else it }.joinToString("").trim()
    require(cleaned.length <= maxLength) { "$label darf höchstens $maxLength Zeichen lang sein." }
    return cleaned
}
