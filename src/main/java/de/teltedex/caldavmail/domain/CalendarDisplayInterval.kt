/*
 * Start and end of a displayed calendar span in epoch milliseconds.
 */
package de.teltedex.caldavmail.domain

data class CalendarDisplayInterval(
    val startEpochMillis: Long,
    val endEpochMillis: Long
)
