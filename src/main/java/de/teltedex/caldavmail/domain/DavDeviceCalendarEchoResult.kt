/*
 * Outcome of an echo step: blocked with a reason key, or complete with a binding.
 */
package de.teltedex.caldavmail.domain

sealed interface DavDeviceCalendarEchoResult {
    data class Blocked(val reasonKey: String) : DavDeviceCalendarEchoResult

    data class Complete(val binding: DavDeviceBinding) : DavDeviceCalendarEchoResult
}
