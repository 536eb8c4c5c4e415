/*
 * Holds a possibly yearless day and formats it as extended Android text or basic vCard text, e.g.
 * (null, 2, 29) gives "--02-29" and "--0229".
 */
package de.teltedex.caldavmail.domain

data class ContactDate(val year: Int?, val month: Int, val day: Int) {
    val androidValue: String
        get() = buildString {
            append(year?.toString()?.padStart(4, '0')?.plus("-") ?: "--")
            append(month.toString().padStart(2, '0'))
            append('-')
            append(day.toString().padStart(2, '0'))
        }

    val vCardValue: String
        get() = buildString {
            append(year?.toString()?.padStart(4, '0') ?: "--")
            append(month.toString().padStart(2, '0'))
            append(day.toString().padStart(2, '0'))
        }

    /**
     * Feb 29 occurs only in leap years, and no day occurs before its stored year.
     */
    fun occursIn(year: Int): Boolean =
        (this.year == null || year >= this.year) && contactMonthLength(year, month).let { day <= it }
}
