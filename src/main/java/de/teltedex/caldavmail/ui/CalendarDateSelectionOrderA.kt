package de.teltedex.caldavmail.ui

/**
 * Keys that map to the same millis compare as equal.
 */
private class CalendarDateSelectionOrderA : Comparator<String> {
    override fun compare(first: String, second: String): Int {
        // Orders date keys by their date picker millis rather than as text.
        return compareValues(calendarDatePickerMillis(first), calendarDatePickerMillis(second))
    }
}
