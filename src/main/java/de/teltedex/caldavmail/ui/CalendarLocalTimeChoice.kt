/*
 * Pairs an instant in epoch milliseconds with an offset kept as text.
 */
package de.teltedex.caldavmail.ui

data class CalendarLocalTimeChoice(
    val epochMillis: Long,
    val offset: String,
)
