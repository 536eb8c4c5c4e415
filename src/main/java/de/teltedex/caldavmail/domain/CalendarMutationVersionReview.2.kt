/*
 * Decides whether a queued calendar mutation failed with a version-review error, and loads the
 * event's current server copy for that review. The loader checks the mutation's shape and confirms
 * it is still queued unchanged. It then resolves the account and collection, reads the current
 * occurrence, and re-checks the queue. Failures are thrown with calendar.version_* keys.
 */
package de.teltedex.caldavmail.domain

const val LegacyCalendarVersionError = "Die Terminversion hat sich geändert. Bitte lade den Termin erneut."
const val CalendarVersionReviewError = "calendar.version_review_required"
const val CalendarSaveVersionReviewError = "calendar.save_version_review_required"

/**
 * Either key must match exactly, while the legacy message matches after trimming whitespace and
 * dropping a trailing period; null never matches.
 */
fun isCalendarVersionReviewMessage(message: String?): Boolean =
    message == CalendarVersionReviewError ||
        message == CalendarSaveVersionReviewError ||
        message?.trim()?.removeSuffix(".") == LegacyCalendarVersionError.removeSuffix(".")

val PendingCalendarMutation.needsVersionReview: Boolean
    get() =
        type in setOf(
            CalendarMutationType.SAVE,
            CalendarMutationType.MOVE_SERIES,
        ) && isCalendarVersionReviewMessage(lastError)

/**
 * True for SAVE reviews that have a resource id and whose error is not the save-specific key, i.e.
 * the generic key or the legacy message.
 */
val PendingCalendarMutation.needsLegacySaveVersionCheck: Boolean
    get() =
        type == CalendarMutationType.SAVE &&
            needsVersionReview &&
            lastError != CalendarSaveVersionReviewError &&
            event.resourceId.isNotBlank()

// Parts are joined with the unit separator (U+001F); without a resource id, uid and recurrence id identify the event.
fun calendarMutationResourceKey(mutation: PendingCalendarMutation): String =
    "${mutation.sourceId}\u001f${mutation.event.resourceId.ifBlank {
        "${mutation.event.uid}\u001f${mutation.event.recurrenceId.orEmpty()}"
    }}"

suspend fun loadCalendarMutationVersionReview(
    expected: PendingCalendarMutation,
    accounts: List<AccountDraft>,
    reader: AccountCalendarEventReader,
    queue: CalendarMutationQueue,
): CalendarMutationVersionReview {
    // Only SAVE mutations with a resource id are loaded here, although needsVersionReview also
    // accepts MOVE_SERIES.
    require(
        expected.type == CalendarMutationType.SAVE &&
            expected.needsVersionReview &&
            expected.event.resourceId.isNotBlank(),
    ) { "calendar.version_review_changed" }
    requireCalendarVersionReviewCurrent(expected, queue)

    val account = accounts.firstOrNull {
        accountKey(it).equals(expected.accountEmail, ignoreCase = true)
    } ?: error("calendar.version_account_missing")
    // With no configured collections, a non-blank calendarUrl stands in as the only collection,
    // named after the email address.
    val configured = account.calendarCollections
        .ifEmpty { listOfNotNull(account.calendarUrl.takeIf(String::isNotBlank)?.let {
            CalendarCollection(url = it, displayName = account.emailAddress)
        }) }
        .firstOrNull { it.url == expected.calendar.url }
        ?: error("calendar.version_account_missing")
    val current = reader.findOccurrence(account, expected.calendar, expected.event)
        ?.copy(
            calendarId = expected.sourceId,
            origin = CalendarEventOrigin.CALDAV,
            sourceName = expected.calendar.displayName,
        )
    // A missing occurrence still yields a review with null current; a found one must be the same
    // stored occurrence with the same resource id.
    if (current != null) {
        check(
            sameStoredOccurrence(
                current,
                expected.event.copy(calendarId = expected.sourceId),
            ) && current.resourceId == expected.event.resourceId
        ) { "calendar.version_review_changed" }
    }
    // Checked again because the queue may have changed during the suspending read.
    requireCalendarVersionReviewCurrent(expected, queue)
    return CalendarMutationVersionReview(
        expected,
        current,
        configured.isWritable && expected.calendar.isWritable,
    )
}

suspend fun requireCalendarVersionReviewCurrent(
    expected: PendingCalendarMutation,
    queue: CalendarMutationQueue,
) {
    // Passes only if exactly one pending entry has this id and it equals expected in every field.
    check(
        queue.pending().singleOrNull { it.id == expected.id } == expected &&
            expected.needsVersionReview,
    ) { "calendar.version_review_changed" }
}
