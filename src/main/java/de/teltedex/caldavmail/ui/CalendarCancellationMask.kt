package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

/**
 * Cancellations the grid hides before the store shows them: pending ones always, confirmed ones
 * until the store has moved past the revision they were confirmed at.
 */
data class CalendarCancellationMask(
    val pending: Set<CalendarCancellationTarget> = emptySet(),
    val confirmed: Map<CalendarCancellationTarget, Long> = emptyMap(),
) {
    fun hides(event: CalendarEvent, storeRevision: Long): Boolean =
        pending.any { it.includes(event) } ||
            confirmed.any { (target, revision) -> storeRevision <= revision && target.includes(event) }
}
