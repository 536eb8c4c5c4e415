/*
 * Parses and re-encodes contact dates. parseContactDate feeds ContactDate and both encoders.
 * encodeContactDateEdit keeps a previous time suffix and passes non-legacy values to
 * encodeVCardContactDate, which also accepts reduced vCard forms.
 */
package de.teltedex.caldavmail.domain

fun parseContactDate(value: String): ContactDate? {
    val text = value.trim().substringBefore('T')
    val full = Regex("""(\d{4})-?(\d{2})-?(\d{2})""").matchEntire(text)
    val partial = if (full == null) Regex("""--(\d{2})-?(\d{2})""").matchEntire(text) else null
    val year = full?.groupValues?.get(1)?.toInt()
    val month = (full?.groupValues?.get(2) ?: partial?.groupValues?.get(1))?.toInt() ?: return null
    val day = (full?.groupValues?.get(3) ?: partial?.groupValues?.get(2))?.toInt() ?: return null
    // Rejects year 0 and impossible days. Yearless dates use leap year 2000, so "--02-29" passes,
    // while "1990-02-30T10:00" returns null.
    return ContactDate(year, month, day).takeIf { it.year != 0 && day in 1..contactMonthLength(year ?: 2000, month) }
}

internal fun contactMonthLength(year: Int, month: Int): Int = when (month) {
    1, 3, 5, 7, 8, 10, 12 -> 31
    // An unknown month yields 0, so every day check against it fails.
    2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
    4, 6, 9, 11 -> 30
    else -> 0
}

internal val VCardContactFieldKind.isContactDate: Boolean get() =
    this == VCardContactFieldKind.BDAY || this == VCardContactFieldKind.ANNIVERSARY || this == VCardContactFieldKind.DEATHDATE

internal fun VCardContactField.asContactDate(): ContactDate? =
    if (hasTextValue) null else parseContactDate(values.single().single())

/**
 * Time pieces: hours 00-23, minutes, seconds up to 60, and an optional Z or signed hour zone with
 * optional minutes.
 */
private const val VCardHour = """(?:[01][0-9]|2[0-3])"""
private const val VCardMinute = """[0-5][0-9]"""
private const val VCardSecond = """(?:[0-5][0-9]|60)"""
private const val VCardTimeZone = """(?:Z|[+-]$VCardHour(?:$VCardMinute)?)?"""
private val reducedVCardDate = Regex("""(?:[0-9]{4}(?:-(?:0[1-9]|1[0-2]))?|--(?:0[1-9]|1[0-2]))""")
private val vCardDayOnly = Regex("""---(?:0[1-9]|[12][0-9]|3[01])""")
private val vCardTime = Regex("""$VCardHour(?:$VCardMinute(?:$VCardSecond)?)?$VCardTimeZone""")
private val vCardTruncatedTime = Regex("""(?:-$VCardMinute(?:$VCardSecond)?|--$VCardSecond)$VCardTimeZone""")

fun encodeContactDateEdit(input: String, previous: String, legacy: Boolean): String {
    val split = previous.indexOf('T')
    // A time suffix is carried over only when the text before the T is a day-level date, or in
    // vCard mode a day-only ---dd.
    val previousIsDay = split > 0 && (parseContactDate(previous) != null || !legacy && vCardDayOnly.matches(previous.substring(0, split)))
    val previousTime = if (previousIsDay) previous.substring(split) else ""
    val value = input.trim()
    if (legacy) {
        // Example: previous "1990-05-01T08:00" with input "1991-06-02" gives "1991-06-02T08:00".
        val date = value.removeSuffix(previousTime)
        require(!date.contains('T')) { "contacts.invalid_contact_date" }
        return (parseContactDate(date) ?: throw IllegalArgumentException("contacts.invalid_contact_date")).androidValue + previousTime
    }
    // Input that has its own time or is not day-level gets no carried time.
    val time = if (value.contains('T') || parseContactDate(value) == null && !vCardDayOnly.matches(value)) "" else previousTime
    return encodeVCardContactDate(value + time)
}

fun encodeVCardContactDate(input: String): String {
    val value = input.trim()
    val datePart = value.substringBefore('T')
    val timePart = value.substringAfter('T', "")
    val date = parseContactDate(datePart)?.vCardValue ?: datePart.takeIf(vCardDayOnly::matches)
    // Without a T, reduced forms such as "1990" or "--05" are also accepted as given.
    if (!value.contains('T')) return date ?: datePart.takeIf(reducedVCardDate::matches)
        ?: throw IllegalArgumentException("contacts.invalid_contact_date")
    // Truncated times like "-30" are allowed only with an empty date part; e.g. "1990-05-01T0830Z"
    // becomes "19900501T0830Z".
    require(vCardTime.matches(timePart) || datePart.isEmpty() && vCardTruncatedTime.matches(timePart)) { "contacts.invalid_contact_date" }
    require(datePart.isEmpty() || date != null) { "contacts.invalid_contact_date" }
    return date.orEmpty() + "T" + timePart
}
