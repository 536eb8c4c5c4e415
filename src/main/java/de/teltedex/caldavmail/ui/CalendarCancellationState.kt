/*
 * Holds cancellation progress as Compose state. begin reserves a target as pending, confirm moves
 * it to confirmed together with a store revision, and finish drops a pending target without
 * confirming it. Messages are kept without duplicates until they are dismissed.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.CalendarEvent

class CalendarCancellationState {
    var mask by mutableStateOf(CalendarCancellationMask())
        private set
    var messages by mutableStateOf<List<String>>(emptyList())
        private set

    fun begin(event: CalendarEvent, storeRevision: Long): CalendarCancellationTarget? {
        val target = CalendarCancellationTarget.from(event)
        // Returns null and leaves the mask unchanged if any pending target overlaps this one or
        // the mask already hides the event at this revision.
        if (mask.pending.any(target::overlaps) || mask.hides(event, storeRevision)) return null
        mask = mask.copy(pending = mask.pending + target)
        return target
    }

    fun confirm(target: CalendarCancellationTarget, storeRevision: Long) {
        mask = mask.copy(
            pending = mask.pending - target,
            confirmed = mask.confirmed + (target to storeRevision),
        )
    }

    fun finish(target: CalendarCancellationTarget) {
        if (target in mask.pending) mask = mask.copy(pending = mask.pending - target)
    }

    fun report(message: String) {
        if (message !in messages) messages = messages + message
    }

    fun dismissMessages() {
        messages = emptyList()
    }
}
