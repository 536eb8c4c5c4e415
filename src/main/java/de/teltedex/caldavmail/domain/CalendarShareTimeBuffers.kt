/*
 * Minutes of buffer before and after a shared event; the constructor rejects values outside
 * calendarShareBufferMinutes.
 */
package de.teltedex.caldavmail.domain

data class CalendarShareTimeBuffers(
    val beforeMinutes: Int = 0,
    val afterMinutes: Int = 0
) {
    init {
        require(beforeMinutes in calendarShareBufferMinutes)
        require(afterMinutes in calendarShareBufferMinutes)
    }
}
