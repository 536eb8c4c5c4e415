package de.teltedex.caldavmail.domain

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Zeitpuffer eines einzelnen Ereignisses.
 *
 * `null` übernimmt den Puffer der Freigabe. Ein konkreter Wert
 * überschreibt ausschließlich diese Richtung und muss einer der Werte aus
 * [calendarEventBufferMinutes] sein.
 */
data class CalendarEventTimeBuffers(
    val beforeMinutes: Int? = null,
    val afterMinutes: Int? = null,
) {
    init {
        require(beforeMinutes == null || beforeMinutes in calendarEventBufferMinutes)
        require(afterMinutes == null || afterMinutes in calendarEventBufferMinutes)
    }

    internal fun displayInterval(
        event: CalendarEvent,
        share: CalendarShareTimeBuffers,
    ): CalendarDisplayInterval {
        // Each direction falls back to the share's buffer independently.
        val before = (beforeMinutes ?: share.beforeMinutes) * 60_000L
        val after = (afterMinutes ?: share.afterMinutes) * 60_000L
        // Clamping before the shift keeps the result in Long range, so an extreme start or end
        // saturates instead of wrapping. A 15-minute buffer moves start back 900_000 ms.
        return CalendarDisplayInterval(
            startEpochMillis = event.startEpochMillis
                .coerceAtLeast(Long.MIN_VALUE + before) - before,
            endEpochMillis = event.endEpochMillis
                .coerceAtMost(Long.MAX_VALUE - after) + after,
        )
    }
}
