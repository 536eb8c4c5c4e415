/*
 * Provides one shared calendar mutation queue and helpers that summarise its pending work.
 * processingResult reads the queue once and drops mutations awaiting reply review. It then sets
 * aside every resource that has a mutation awaiting version review before reporting which sources
 * still have active work. Retries after version review take the shared calendarMutationProcessing
 * lock, so they never overlap other work holding it.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Built on first access and then reused, so every caller shares one encrypted queue backed by
 * platform secure storage.
 */
private val defaultCalendarMutationQueueInstance: CalendarMutationQueue by lazy {
    EncryptedCalendarMutationQueue(platformSecureTextStorage())
}

fun defaultCalendarMutationQueue(): CalendarMutationQueue = defaultCalendarMutationQueueInstance

// Mutations that send mail to the organizer need mail access before they can be processed.
internal val PendingCalendarMutation.requiresCalendarMailAccess: Boolean
    get() = type == CalendarMutationType.PROPOSE_TIME ||
        type in setOf(CalendarMutationType.RESPOND, CalendarMutationType.RESPOND_SERIES_OCCURRENCE) && notifyOrganizer

private val PendingCalendarMutation.isIndependent: Boolean
    get() = type == CalendarMutationType.MOVE_SERIES || type == CalendarMutationType.RESPOND_SERIES_OCCURRENCE

// Sources whose refresh must wait until their pending local mutations have been applied.
fun Iterable<PendingCalendarMutation>.refreshBlockedCalendarSourceIds(): Set<String> =
    filter { it.type != CalendarMutationType.MOVE_SERIES && !it.requiresCalendarMailAccess }
        .mapTo(HashSet()) { it.sourceId }

suspend fun CalendarMutationQueue.processingResult(
    completed: Int,
    lastError: String?,
    mailDeliveries: List<CalendarMailDelivery> = emptyList(),
): CalendarMutationProcessingResult {
    val pending = pending().filterNot(PendingCalendarMutation::replyReviewRequired)
    val reviewing = pending.filter(PendingCalendarMutation::needsVersionReview).mapTo(HashSet(), ::calendarMutationResourceKey)
    // One mutation needing version review holds back every mutation with the same resource key, so
    // those sources are left out of the active set.
    val active = pending.filterNot { reviewing.contains(calendarMutationResourceKey(it)) }
    // A version review message is not reported as an error, because the affected mutations are
    // already excluded above.
    return CalendarMutationProcessingResult(
        completed,
        active.mapTo(HashSet(), PendingCalendarMutation::sourceId),
        lastError.takeUnless(::isCalendarVersionReviewMessage),
        pending.refreshBlockedCalendarSourceIds(),
        mailDeliveries,
    )
}

suspend fun retryReviewedCalendarMutation(expected: PendingCalendarMutation, queue: CalendarMutationQueue) {
    calendarMutationProcessing.withLock { queue.retryAfterVersionReview(expected) }
}
