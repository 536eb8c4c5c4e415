/*
 * Keeps a persistent queue of calendar changes that are still to be applied: saves, deletes,
 * series moves, invitation replies and time proposals. Every operation takes the mutex, decodes
 * the whole list from SecureTextStorage, edits it in memory and writes it back, so each change is
 * one read-modify-write under a single lock. Entries are grouped by an entity key built from the
 * source id and either the resource id or the UID plus recurrence id. Most enqueue paths refuse to
 * run while a series move, series replies or a reply review is pending for that key. Every write
 * increments changes, which callers can collect.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarMutationQueue(
    private val storage: SecureTextStorage
) : CalendarMutationQueue {
    /**
     * Guards every read-modify-write; read and write take no lock themselves, so they must only be
     * called inside withLock.
     */
    private val mutex = Mutex()
    /**
     * Incremented after each write, including when the stored key is deleted; only the fact that
     * the value changed matters, not the number itself.
     */
    override val changes = MutableStateFlow(0L)

    override suspend fun pending(): List<PendingCalendarMutation> = mutex.withLock { read() }

    override suspend fun enqueueSave(
        accountEmail: String,
        calendar: CalendarCollection,
        sourceId: String,
        event: CalendarEvent
    ): CalendarEvent = mutex.withLock {
        val queue = read().toMutableList()
        // Events without a UID get a temporary local one so that they can be keyed in the queue.
        val queuedEvent = if (event.uid.isBlank()) {
            val localId = newCalendarRecordId()
            // Clearing resourceId makes entityKey use the uid branch. The morga-pending- prefix is
            // what enqueueDelete checks to spot an event that never reached the server.
            event.copy(
                uid = "morga-pending-$localId",
                resourceId = "",
                etag = ""
            )
        } else {
            event
        }
        val key = entityKey(sourceId, queuedEvent)
        checkNoPendingSeriesChange(queue, key)
        // Only the last SAVE for the same entity is matched. Deletes and replies for that key stay
        // in place.
        val existing = queue.indexOfLast { it.type == CalendarMutationType.SAVE && entityKey(it.sourceId, it.event) == key }
        // A replaced save keeps its old id and creation time, so it stays at the same position.
        // Example: with [A: save X, B: respond X], a new save of X overwrites index 0 and keeps
        // A's id and timestamp.
        val operationId = existing.takeIf { it >= 0 }?.let { queue[it].id } ?: newCalendarRecordId()
        val operation = PendingCalendarMutation(
            id = operationId,
            type = CalendarMutationType.SAVE,
            accountEmail = accountEmail,
            calendar = calendar,
            sourceId = sourceId,
            event = queuedEvent,
            createdAtEpochMillis = if (existing >= 0) queue[existing].createdAtEpochMillis else currentMorgaEpochMillis()
        )
        if (existing >= 0) {
            queue[existing] = operation
        } else {
            queue += operation
        }
        write(queue)
        // Returns the event as stored, so a caller that passed a blank UID gets the generated one
        // back.
        queuedEvent
    }

    override suspend fun enqueueDelete(
        accountEmail: String,
        calendar: CalendarCollection,
        sourceId: String,
        event: CalendarEvent
    ) = mutex.withLock {
        val queue = read().toMutableList()
        val key = entityKey(sourceId, event)
        checkNoPendingSeriesChange(queue, key)
        // Drops every queued entry for this entity, whatever its type. The check above has already
        // ruled out series moves, series replies and entries awaiting reply review.
        queue.removeAll { entityKey(it.sourceId, it.event) == key }
        // The condition holds only when resourceId is blank and the UID carries the local prefix
        // that enqueueSave assigns.
        if (!event.resourceId.isNotBlank() && event.uid.startsWith("morga-pending-")) {
            // A local event that never reached the server only needs its queued operations dropped.
            write(queue)
            return@withLock
        }
        queue += PendingCalendarMutation(
            id = newCalendarRecordId(),
            type = CalendarMutationType.DELETE,
            accountEmail = accountEmail,
            calendar = calendar,
            sourceId = sourceId,
            event = event
        )
        write(queue)
    }

    override suspend fun enqueueSeriesMove(accountEmail: String, target: CalendarCollection, sourceId: String, event: CalendarEvent) = mutex.withLock {
        // The target must be writable and the event must come from CalDAV with a resource id. Its
        // etag must also give a non-null calendarMailEtagIdentity; otherwise require throws
        // IllegalArgumentException.
        require(target.isWritable && event.origin == CalendarEventOrigin.CALDAV && event.resourceId.isNotBlank() && calendarMailEtagIdentity(event.etag) != null)
        val queue = read()
        val entity = entityKey(sourceId, event)
        // This is stricter than checkNoPendingSeriesChange: a pending entry of any type for the
        // entity blocks the move.
        check(queue.none { entityKey(it.sourceId, it.event) == entity }) { "Für diese Terminserie gibt es noch eine ausstehende Änderung." }
        // The fingerprint is not set here; recordSeriesFingerprint fills it in later for this id.
        write(queue + PendingCalendarMutation(newCalendarRecordId(), CalendarMutationType.MOVE_SERIES, accountEmail, target, sourceId, event))
    }

    override suspend fun recordSeriesFingerprint(id: String, fingerprint: String, useCopyFallback: Boolean) = mutex.withLock {
        val queue = read()
        // Throws IllegalStateException unless the id belongs to a MOVE_SERIES entry, so it cannot
        // tag other operation types.
        check(queue.any { it.id == id && it.type == CalendarMutationType.MOVE_SERIES })
        // The flag is stored as seriesCopyFallback on the matching move only.
        write(queue.map { if (it.id == id) it.copy(seriesFingerprint = fingerprint, seriesCopyFallback = useCopyFallback) else it })
    }

    /**
     * Throws on the first conflict found, checked in this order: reply review, series move, then
     * outstanding series-occurrence replies for the same key.
     */
    private fun checkNoPendingSeriesChange(operations: List<PendingCalendarMutation>, key: String) {
        check(operations.none { it.replyReviewRequired && entityKey(it.sourceId, it.event) == key }) { "calendar.reply_review_required" }
        check(operations.none {
            it.type == CalendarMutationType.MOVE_SERIES && entityKey(it.sourceId, it.event) == key
        }) { "Diese Terminserie wird noch verschoben." }
        check(operations.none { it.type == CalendarMutationType.RESPOND_SERIES_OCCURRENCE && entityKey(it.sourceId, it.event) == key }) {
            "Für diese Terminserie stehen noch Antworten aus."
        }
    }

    override suspend fun enqueueResponse(
        accountEmail: String,
        calendar: CalendarCollection,
        sourceId: String,
        event: CalendarEvent,
        answer: InvitationAnswer,
        comment: String,
        notifyOrganizer: Boolean,
        recurrenceScope: CalendarRecurrenceScope
    ) = enqueueStatusMutation(
        PendingCalendarMutation(
            id = newCalendarRecordId(),
            type = CalendarMutationType.RESPOND,
            accountEmail = accountEmail,
            calendar = calendar,
            sourceId = sourceId,
            event = event,
            answer = answer,
            comment = comment,
            notifyOrganizer = notifyOrganizer,
            recurrenceScope = recurrenceScope
        )
    )

    override suspend fun enqueueSeriesResponses(
        accountEmail: String,
        calendar: CalendarCollection,
        sourceId: String,
        occurrences: List<CalendarEvent>,
        answer: InvitationAnswer,
        comment: String,
        notifyOrganizer: Boolean
    ) = mutex.withLock {
        require(occurrences.isNotEmpty())
        val first = occurrences.first()
        // All occurrences must share the first one's resource and base UID, and each must carry a
        // recurrence id.
        require(first.resourceId.isNotBlank() && occurrences.all {
            it.origin == CalendarEventOrigin.CALDAV &&
                it.resourceId == first.resourceId &&
                calendarBaseUid(it) == calendarBaseUid(first) &&
                !it.recurrenceId.isNullOrBlank()
        })
        // Rejects duplicate recurrence ids. Example: two occurrences that both have the same
        // recurrenceId give a distinct size of 1 against a list size of 2.
        require(occurrences.map { it.recurrenceId }.distinct().size == occurrences.size)
        val queue = read()
        val key = entityKey(sourceId, first)
        check(queue.none { entityKey(it.sourceId, it.event) == key }) { "Für diese Terminserie gibt es noch eine ausstehende Änderung." }
        // Caps the whole queue at 10,000 entries. Example: 9,990 queued plus 20 occurrences gives
        // 10,010, so the call throws.
        check(queue.size + occurrences.size <= 10_000) { "Bitte einen kürzeren Serienzeitraum auswählen." }
        // Every occurrence gets the same batch id, batch size and creation time, which ties the
        // replies into one batch.
        val batchId = newCalendarRecordId()
        val now = currentMorgaEpochMillis()
        write(queue + occurrences.map { occurrence ->
            PendingCalendarMutation(
                id = newCalendarRecordId(),
                type = CalendarMutationType.RESPOND_SERIES_OCCURRENCE,
                accountEmail = accountEmail,
                calendar = calendar,
                sourceId = sourceId,
                event = occurrence,
                answer = answer,
                comment = comment,
                notifyOrganizer = notifyOrganizer,
                replyBatchId = batchId,
                replyBatchSize = occurrences.size,
                createdAtEpochMillis = now
            )
        })
    }

    override suspend fun enqueueProposal(
        accountEmail: String,
        calendar: CalendarCollection,
        sourceId: String,
        event: CalendarEvent,
        answer: InvitationAnswer,
        proposedStartEpochMillis: Long,
        proposedEndEpochMillis: Long,
        comment: String,
        recurrenceScope: CalendarRecurrenceScope
    ) = enqueueStatusMutation(
        PendingCalendarMutation(
            id = newCalendarRecordId(),
            type = CalendarMutationType.PROPOSE_TIME,
            accountEmail = accountEmail,
            calendar = calendar,
            sourceId = sourceId,
            event = event,
            answer = answer,
            comment = comment,
            recurrenceScope = recurrenceScope,
            proposedStartEpochMillis = proposedStartEpochMillis,
            proposedEndEpochMillis = proposedEndEpochMillis
        )
    )

    /**
     * Replaces earlier RESPOND or PROPOSE_TIME entries for the same key, so only the newest reply
     * or proposal stays. Saves and deletes for that key are kept.
     */
    private suspend fun enqueueStatusMutation(mutation: PendingCalendarMutation) = mutex.withLock {
        val queue = read().toMutableList()
        val key = entityKey(mutation.sourceId, mutation.event)
        checkNoPendingSeriesChange(queue, key)
        queue.removeAll {
            entityKey(it.sourceId, it.event) == key && (
                it.type == CalendarMutationType.RESPOND || it.type == CalendarMutationType.PROPOSE_TIME
            )
        }
        queue += mutation
        write(queue)
    }

    override suspend fun remove(id: String) = mutex.withLock {
        // An unknown id leaves the list as it is, but it is still rewritten and changes still
        // increments.
        write(read().filterNot { it.id == id })
    }

    override suspend fun recordFailure(id: String, message: String) = mutex.withLock {
        write(read().map {
            // Keeps at most the first 500 characters of the message and counts the attempt.
            if (it.id == id) it.copy(attemptCount = it.attemptCount + 1, lastError = message.take(500)) else it
        })
    }

    override suspend fun retryAfterVersionReview(expected: PendingCalendarMutation) = mutex.withLock {
        val current = read()
        // The stored entry must equal the expected snapshot exactly, so a review based on stale
        // data throws instead of clearing the error.
        check(current.singleOrNull { it.id == expected.id } == expected && expected.needsVersionReview) {
            "calendar.version_review_changed"
        }
        write(current.map { if (it.id == expected.id) it.copy(lastError = "") else it })
    }

    override suspend fun finishLegacySaveVersionCheck(expected: PendingCalendarMutation, resume: Boolean) = mutex.withLock {
        val current = read()
        // Unlike retryAfterVersionReview, a stale or non-matching snapshot returns silently
        // without writing.
        if (!expected.needsLegacySaveVersionCheck || current.singleOrNull { it.id == expected.id } != expected) return@withLock
        // Resuming clears the error. Declining stores the review marker as lastError instead.
        val errorMarker = if (resume) "" else "calendar.save_version_review_required"
        write(current.map { if (it.id == expected.id) it.copy(lastError = errorMarker) else it })
    }

    override suspend fun setReplyReview(id: String, required: Boolean) = mutex.withLock {
        val current = read()
        val updated = current.map {
            // Only entries that report requiresCalendarMailAccess can have their reply-review flag
            // changed.
            if (it.id == id && it.requiresCalendarMailAccess) it.copy(replyReviewRequired = required) else it
        }
        // Skips the write and the counter increment when no entry changed, for example when the id
        // is unknown or the flag already has that value.
        if (updated != current) write(updated)
    }

    private suspend fun read(): List<PendingCalendarMutation> =
        storage.read(STORAGE_KEY)?.let(CalendarMutationQueueCodec::decode).orEmpty()

    private suspend fun write(operations: List<PendingCalendarMutation>) {
        // An empty queue removes the key instead of storing an encoded empty list; read returns
        // empty in both cases.
        if (operations.isEmpty()) {
            storage.delete(STORAGE_KEY)
        } else {
            storage.write(STORAGE_KEY, CalendarMutationQueueCodec.encode(operations))
        }
        changes.value += 1
    }

    /**
     * Events stored in a resource share one key, so all occurrences of a series collide. Example:
     * source "s1" with resource "r" gives s1␟resource:r. Events without a resource use the UID
     * plus recurrence id, for example s1␟uid:abc␟ when there is no recurrence id.
     */
    private fun entityKey(sourceId: String, event: CalendarEvent): String = buildString {
        append(sourceId).append('\u001f')
        if (event.resourceId.isNotBlank()) append("resource:").append(event.resourceId)
        else append("uid:").append(event.uid).append('\u001f').append(event.recurrenceId.orEmpty())
    }

    private companion object {
        /**
         * Changing this key would leave queues already stored under the old key unread.
         */
        const val STORAGE_KEY = "calendar-mutation-queue-v1"
    }
}
