/*
 * Pairs a queued mutation with the server's current event. It allows a retried save only when the
 * source is writable and the resource, occurrence and ETag identity match, and the server sequence
 * is exactly one below the pending one.
 */
package de.teltedex.caldavmail.domain

data class CalendarMutationVersionReview(
    val mutation: PendingCalendarMutation,
    val current: CalendarEvent?,
    val sourceWritable: Boolean,
) {
    val canRetryPendingSave: Boolean get() {
        val server = current ?: return false
        val pending = mutation.event
        val baseline = calendarMailEtagIdentity(pending.etag) ?: return false
        return sourceWritable && mutation.needsLegacySaveVersionCheck && pending.resourceId.isNotBlank() &&
            pending.resourceId == server.resourceId && sameStoredOccurrence(server, pending.copy(calendarId = mutation.sourceId)) &&
            baseline == calendarMailEtagIdentity(server.etag) && server.sequence + 1 == pending.sequence
    }
}
