/*
 * Defines a suspending queue of calendar mutations: saves, deletes, proposals, responses and
 * series moves are enqueued per account, calendar and source ID, read back through pending, then
 * closed by recording a failure or removing the entry by ID. Observers follow queue activity
 * through a StateFlow of Long.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.StateFlow

interface CalendarMutationQueue {
    val changes: StateFlow<Long>
    suspend fun pending(): List<PendingCalendarMutation>
    suspend fun enqueueSave(accountEmail: String, calendar: CalendarCollection, sourceId: String, event: CalendarEvent): CalendarEvent
    /**
     * These defaults do nothing, so queues that do not track reply review or legacy version checks
     * need not override them.
     */
    suspend fun setReplyReview(id: String, required: Boolean) = Unit
    suspend fun finishLegacySaveVersionCheck(expected: PendingCalendarMutation, resume: Boolean) = Unit
    /**
     * Unlike the no-op defaults above, this default throws IllegalStateException with the message
     * calendar.version_review_changed, so callers must expect failure from queues that do not
     * override it.
     */
    suspend fun retryAfterVersionReview(expected: PendingCalendarMutation): Unit =
        error("calendar.version_review_changed")
    suspend fun enqueueDelete(accountEmail: String, calendar: CalendarCollection, sourceId: String, event: CalendarEvent)
    suspend fun enqueueProposal(
        accountEmail: String,
        calendar: CalendarCollection,
        sourceId: String,
        event: CalendarEvent,
        answer: InvitationAnswer,
        proposedStartEpochMillis: Long,
        proposedEndEpochMillis: Long,
        comment: String,
        recurrenceScope: CalendarRecurrenceScope,
    )
    suspend fun enqueueResponse(
        accountEmail: String,
        calendar: CalendarCollection,
        sourceId: String,
        event: CalendarEvent,
        answer: InvitationAnswer,
        comment: String,
        notifyOrganizer: Boolean,
        recurrenceScope: CalendarRecurrenceScope,
    )
    /**
     * The default throws IllegalStateException, so a queue without series support rejects the
     * whole occurrence list instead of silently ignoring it.
     */
    suspend fun enqueueSeriesResponses(
        accountEmail: String,
        calendar: CalendarCollection,
        sourceId: String,
        occurrences: List<CalendarEvent>,
        answer: InvitationAnswer,
        comment: String,
        notifyOrganizer: Boolean,
    ): Unit = error("Serienantworten werden von dieser Warteschlange nicht unterstützt.")
    suspend fun recordSeriesFingerprint(id: String, fingerprint: String, useCopyFallback: Boolean = false)
    suspend fun enqueueSeriesMove(accountEmail: String, target: CalendarCollection, sourceId: String, event: CalendarEvent)
    suspend fun recordFailure(id: String, message: String)
    suspend fun remove(id: String)
}
