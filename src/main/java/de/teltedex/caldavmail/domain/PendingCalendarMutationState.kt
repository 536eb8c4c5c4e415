package de.teltedex.caldavmail.domain

/**
 * Where a queued change stands for the series-reply status: waiting for the next sync, failed with
 * its error (kept queued for a retry), or sent without confirmation, which the user settles.
 */
enum class PendingCalendarMutationState { Queued, Failed, Unconfirmed }

/** Read from the flags the queue keeps, so the stored mutations need no field of their own. */
val PendingCalendarMutation.state: PendingCalendarMutationState
    get() = when {
        replyReviewRequired -> PendingCalendarMutationState.Unconfirmed
        lastError.isNotBlank() -> PendingCalendarMutationState.Failed
        else -> PendingCalendarMutationState.Queued
    }
