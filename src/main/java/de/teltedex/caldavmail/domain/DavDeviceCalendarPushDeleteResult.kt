/*
 * Possible outcomes of a calendar push delete: unchanged, completed with a binding, or blocked
 * with a reason key.
 */
package de.teltedex.caldavmail.domain

sealed interface DavDeviceCalendarPushDeleteResult {
    data object Unchanged : DavDeviceCalendarPushDeleteResult

    data class Completed(
        val binding: DavDeviceBinding,
    ) : DavDeviceCalendarPushDeleteResult

    data class Blocked(
        val reasonKey: String,
    ) : DavDeviceCalendarPushDeleteResult
}
