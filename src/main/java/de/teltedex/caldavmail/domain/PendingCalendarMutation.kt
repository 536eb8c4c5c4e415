/*
 * Holds a calendar change that awaits processing, with its target calendar and event, optional
 * reply details, retry bookkeeping and reply-batch grouping.
 */
package de.teltedex.caldavmail.domain

/**
 * Numeric fields default to zero and text fields to empty; createdAtEpochMillis defaults to
 * currentMorgaEpochMillis(), which is evaluated anew at each construction.
 */
data class PendingCalendarMutation(
    val id: String,
    val type: CalendarMutationType,
    val accountEmail: String,
    val calendar: CalendarCollection,
    val sourceId: String,
    val event: CalendarEvent,
    val answer: InvitationAnswer? = null,
    val comment: String = "",
    val notifyOrganizer: Boolean = false,
    val recurrenceScope: CalendarRecurrenceScope = CalendarRecurrenceScope.INSTANCE,
    val proposedStartEpochMillis: Long = 0L,
    val proposedEndEpochMillis: Long = 0L,
    val createdAtEpochMillis: Long = currentMorgaEpochMillis(),
    val attemptCount: Int = 0,
    val lastError: String = "",
    val seriesFingerprint: String = "",
    val seriesCopyFallback: Boolean = false,
    val replyBatchId: String = "",
    val replyBatchSize: Int = 0,
    val replyReviewRequired: Boolean = false,
)
