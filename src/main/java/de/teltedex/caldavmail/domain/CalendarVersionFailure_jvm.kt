/*
 * Walks up to 16 links of a throwable's cause chain, returning true if any link is a
 * version-changed exception or carries a version-review message.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarEventVersionChangedException

internal fun isCalendarVersionFailure(failure: Throwable): Boolean {
    var current: Throwable? = failure
    repeat(16) {
        val value = current ?: return false
        if (
            value is CalendarEventVersionChangedException ||
            isCalendarVersionReviewMessage(value.message)
        ) return true
        // A throwable that is its own cause ends the walk.
        if (value.cause === value) return false
        current = value.cause
    }
    return false
}
