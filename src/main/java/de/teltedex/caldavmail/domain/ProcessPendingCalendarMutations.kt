package de.teltedex.caldavmail.domain

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.withLock

/**
 * Uploads the queued calendar changes to their CalDAV servers, oldest first and one pass at a time
 * (calendarMutationProcessing), so a change made offline reaches the server once it can.
 *
 * A change that fails stays queued with its error and holds back the later changes to the same
 * resource, so they are never applied out of order; changes waiting for a version or reply review,
 * and changes of accounts that are not passed in, are left for later; a save whose server copy
 * changed meanwhile goes to version review. A series move first compares
 * the series' fingerprint with the one taken when the move was first tried: a series changed on the
 * server since then goes to version review instead of being moved.
 */
suspend fun processPendingCalendarMutations(
    accounts: List<AccountDraft>,
    eventReader: AccountCalendarEventReader = defaultCalendarEventReader(),
    eventStore: CalendarEventStore = defaultCalendarEventStore(),
    queue: CalendarMutationQueue = defaultCalendarMutationQueue(),
): CalendarMutationProcessingResult = calendarMutationProcessing.withLock {
    var completed = 0
    var lastError: String? = null
    val deliveries = mutableListOf<CalendarMailDelivery>()
    val heldBack = HashSet<String>()
    for (mutation in queue.pending().sortedBy { it.createdAtEpochMillis }) {
        val resource = calendarMutationResourceKey(mutation)
        if (mutation.replyReviewRequired || mutation.needsVersionReview || resource in heldBack) {
            heldBack += resource
            continue
        }
        // Queued under the account's key (accountKey, as the editor and the version review have it): a
        // calendar-only connection's key is its record id, not its address.
        val account = accounts.firstOrNull { accountKey(it).equals(mutation.accountEmail, ignoreCase = true) }
        if (account == null) {
            heldBack += resource
            continue
        }
        try {
            when (mutation.type) {
                CalendarMutationType.SAVE -> {
                    // The editor queues an edit with its new SEQUENCE; the writer raises the stored one itself.
                    val saved = eventReader.save(account, mutation.calendar, mutation.event.run { if (resourceId.isBlank()) this else copy(sequence = sequence - 1) })
                    eventStore.upsert(mutation.sourceId, mutation.event.sourceName, saved, cloudEligible = false)
                }
                CalendarMutationType.DELETE -> eventReader.delete(account, mutation.calendar, mutation.event)
                CalendarMutationType.MOVE_SERIES -> {
                    // Tried before and its error cleared: retried after the version review, so the series
                    // moves as the server has it now (its current version and fingerprint).
                    val reviewed = mutation.attemptCount > 0 && mutation.lastError.isBlank()
                    val event = if (!reviewed) mutation.event else mutation.event.copy(
                        etag = eventReader.readOriginalResource(
                            account,
                            account.calendarCollections.firstOrNull { mutation.event.resourceId.startsWith(it.url) } ?: mutation.calendar,
                            mutation.event.resourceId,
                            mutation.event.timeZoneId,
                        ).etag,
                    )
                    val fingerprint = eventReader.seriesMoveFingerprint(account, event)
                    val hex = fingerprint!!.joinToString("") { "%02x".format(it) }
                    if (mutation.seriesFingerprint.isBlank() || reviewed) {
                        queue.recordSeriesFingerprint(mutation.id, hex, mutation.seriesCopyFallback)
                    } else if (mutation.seriesFingerprint != hex) {
                        throw IllegalStateException(CalendarVersionReviewError)
                    }
                    eventReader.moveSeries(
                        account,
                        mutation.calendar,
                        event,
                        fingerprint,
                        mutation.id.takeIf { mutation.seriesCopyFallback },
                    )
                }
                CalendarMutationType.RESPOND,
                CalendarMutationType.RESPOND_SERIES_OCCURRENCE,
                CalendarMutationType.PROPOSE_TIME,
                -> {
                    val delivery = eventReader.deliverQueuedReply(account, mutation)
                    deliveries += delivery.mail
                    eventStore.upsert(mutation.sourceId, mutation.event.sourceName, delivery.event, cloudEligible = false)
                }
            }
            queue.remove(mutation.id)
            completed += 1
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A save the server refused because its copy changed meanwhile waits for the user's review,
            // as does a series move whose series changed there (it can then be retried).
            val message = if (mutation.type == CalendarMutationType.SAVE && isCalendarVersionFailure(error)) CalendarSaveVersionReviewError
            else if (mutation.type == CalendarMutationType.MOVE_SERIES && isCalendarVersionFailure(error)) CalendarVersionReviewError
            else error.message ?: error::class.java.simpleName
            queue.recordFailure(mutation.id, message)
            lastError = message
            heldBack += resource
        }
    }
    queue.processingResult(completed, lastError, deliveries)
}
