/*
 * Possible outcomes of a calendar push: unchanged, awaiting native, ready for native, or blocked
 * with a reason key.
 */
package de.teltedex.caldavmail.domain

sealed interface DavDeviceCalendarPushResult {
    data object Unchanged : DavDeviceCalendarPushResult

    data class AwaitingNative(
        val binding: DavDeviceBinding,
        val operationId: String,
    ) : DavDeviceCalendarPushResult

    /**
     * This is a plain class rather than a data class, so two instances are equal only if they are
     * the same object.
     */
    class ReadyForNative(
        val observation: DavDeviceCalendarKeptObservation,
    ) : DavDeviceCalendarPushResult

    data class Blocked(
        val reasonKey: String,
    ) : DavDeviceCalendarPushResult
}
