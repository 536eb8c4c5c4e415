/*
 * Checks that a calendar option's id is not among the refresh-blocked source ids derived from
 * pending queued mutations.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.refreshBlockedCalendarSourceIds

private suspend fun isCalendarSourceUnblocked(
    queue: CalendarMutationQueue,
    option: AccountCalendarOption
): Boolean =
    option.id !in refreshBlockedCalendarSourceIds(queue.pending())
