package de.teltedex.caldavmail.domain

/**
 * The calendar sources a server read must not replace yet: each one with a queued change still
 * waiting for upload, so a refresh never shows the server's older state over the user's change.
 */
fun refreshBlockedCalendarSourceIds(pending: List<PendingCalendarMutation>): Set<String> =
    pending.mapTo(mutableSetOf()) { it.sourceId }
