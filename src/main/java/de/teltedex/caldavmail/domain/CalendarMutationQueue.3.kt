/*
 * Each function holds the lock across its pending check and the queue change after it, so no other
 * lock holder can alter the entry in between.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Top-level suspending functions that check and update pending calendar mutations
// while holding one shared lock.

internal val calendarMutationProcessing = Mutex()

/**
 * Returns true only if a MOVE_SERIES entry with this id was pending and got removed.
 */
suspend fun cancelPendingCalendarSeriesMove(
    queue: CalendarMutationQueue,
    id: String,
): Boolean = calendarMutationProcessing.withLock {
    val pending = queue.pending().any { it.id == id && it.type == CalendarMutationType.MOVE_SERIES }
    if (pending) queue.remove(id)
    pending
}

suspend fun resolveUnconfirmedCalendarReply(
    queue: CalendarMutationQueue,
    id: String,
    sent: Boolean,
) = calendarMutationProcessing.withLock {
    if (queue.pending().any { it.id == id && it.replyReviewRequired }) {
        // Sent replies leave the queue; unsent ones stay queued with review cleared.
        if (sent) queue.remove(id) else queue.setReplyReview(id, false)
    }
}
